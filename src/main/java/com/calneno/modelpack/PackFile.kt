package com.calneno.modelpack

/** 清单中的单个文件。 */
data class PackFile(
    val path: String,
    val bytes: Long,
    val sha256: String,
)
