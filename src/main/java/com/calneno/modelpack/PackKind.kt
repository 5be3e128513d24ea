/*
 * Enumerates pack kinds and maps a manifest's kind string to one.
 */
package com.calneno.modelpack

/** 包种类（清单的 kind 字段）。 */
enum class PackKind {
    LLM,
    VOICE_TTS,
    VOICE_ASR,
    STRUCTURE_V3,
    DE_HANDWRITE,
    EMBED;

    companion object {
        /**
         * Exact, case-sensitive name match; any other string throws, listing every accepted name.
         */
        @Throws(PackManifestException::class)
        fun fromWire(value: String): PackKind = entries.firstOrNull { it.name == value }
            ?: throw PackManifestException("未知 kind：$value（只认 ${entries.joinToString("/") { it.name }}）")
    }
}
