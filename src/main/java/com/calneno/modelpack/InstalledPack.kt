package com.calneno.modelpack

/**
 * 已安装包记录。
 *
 * @property manifest    安装时记下的清单。
 * @property enabled     是否启用。包=单位，一包一个开关。
 * @property installedAt 装进清单的时刻。
 */
data class InstalledPack(
    val manifest: PackManifest,
    val enabled: Boolean,
    val installedAt: Long,
)
