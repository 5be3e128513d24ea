/*
 * Sealed set of states for one row of the offline pack list; only Installed and Downloading carry
 * data, the rest are singletons.
 */
package com.calneno.modelpack

/**
 * 离线数据包列表中一行的状态。
 */
sealed interface PackRowStatus {
    /** 未装 */
    data object NotInstalled : PackRowStatus
    /** 已装；[enabled] 表示是否启用 */
    data class Installed(val enabled: Boolean) : PackRowStatus
    /**
     * Progress is a raw Float; no range is enforced here.
     */
    data class Downloading(val progress: Float) : PackRowStatus
    /** 正在校验 */
    data object Verifying : PackRowStatus
    /** 计划中 */
    data object Planned : PackRowStatus
    /** 已损坏 */
    data object Corrupt : PackRowStatus
}
