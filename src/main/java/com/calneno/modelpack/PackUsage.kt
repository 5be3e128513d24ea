package com.calneno.modelpack

/**
 * 存储占用的一行。
 */
data class PackUsage(
    val id: String,
    val displayName: String,
    val bytes: Long,
)
