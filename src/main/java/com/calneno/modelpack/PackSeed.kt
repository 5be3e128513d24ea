/*
 * Pairs a pack's id and kind with an optional verification manifest, whose presence alone makes
 * the pack downloadable.
 */
package com.calneno.modelpack

/**
 * 包的静态身份 + 它的校验清单。
 *
 * [estimatedSizeMb] 是估算的大小（MB）。
 */
data class PackSeed(
    val id: String,
    val kind: PackKind,
    val manifest: PackManifest? = null,
    val estimatedSizeMb: Int? = null,
) {
    /** 可下载意味着有校验清单 */
    val downloadable: Boolean get() = manifest != null
    val displayName: String get() = ModelPackCopy.packTitle(kind)

    /**
     * Runs on every construction, so a seed with id "a" and manifest.id "b" throws
     * IllegalArgumentException before it can be used.
     */
    init {
        // 有清单时，清单的 id 必须与种子 id 一致
        require(manifest == null || manifest.id == id) {
            "种子 id=$id 与 manifest.id=${manifest?.id} 不一致：装出来的目录名会和清单对不上"
        }
    }
}
