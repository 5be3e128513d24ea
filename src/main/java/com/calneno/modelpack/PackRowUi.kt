package com.calneno.modelpack

/**
 * 数据包列表中的一行，供 UI 渲染。
 */
data class PackRowUi(
    val id: String,
    val title: String,
    val hint: String,
    val status: PackRowStatus,
    val sizeBytes: Long = 0L,
    val statusLine: String? = null,
)
