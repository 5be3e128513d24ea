package com.calneno.modelpack

/**
 * 已安装包的持久态快照。
 * @param installedAt 安装时间戳。
 */
data class PackPersistedState(
    val enabled: Boolean,
    val installedAt: Long,
)
