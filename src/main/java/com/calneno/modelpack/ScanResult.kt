package com.calneno.modelpack

/**
 * 一次扫描的结果：已装的包、跳过的 id 与损坏的 id。
 */
data class ScanResult(
    val packs: List<InstalledPack>,
    val skippedIds: List<String>,
    val brokenIds: List<String>,
)
