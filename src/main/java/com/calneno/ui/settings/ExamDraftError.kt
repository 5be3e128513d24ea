/*
 * Carries one error message per exam form field. hasError is true when any field has one.
 */
package com.calneno.ui.settings

/** 表单里要显示的报错是什么，null 代表这格可以放心存。 */
data class ExamDraftError(
    val date: String?, val sprint: String?, val window: String?,
) { 
    val hasError: Boolean get() = date != null || sprint != null || window != null
}
