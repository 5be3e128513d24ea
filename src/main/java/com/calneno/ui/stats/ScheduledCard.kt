package com.calneno.ui.stats

/** 單張卡做排程預測所需的純輸入。 */
data class ScheduledCard(
    val kind: String,
    val stabilityDays: Double,
    val elapsedDays: Double,
    /** 所屬學科，預設為空字串。 */
    val subject: String = "",
)
