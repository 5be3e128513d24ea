package com.calneno.modelpack

/**
 * 应用内置的模型包登记册：每个 seed 声明一个包的 id 与 kind。
 */
object PackRegistry {

    val all: List<PackSeed> = listOf(
        PackSeed(PackIds.LLM_ZH_06B_INT4, PackKind.LLM),
        PackSeed(PackIds.VOICE_TTS, PackKind.VOICE_TTS),
        PackSeed(PackIds.VOICE_ASR, PackKind.VOICE_ASR),
        PackSeed(PackIds.OCR_STRUCTURE, PackKind.STRUCTURE_V3),
        PackSeed(PackIds.DE_HANDWRITE, PackKind.DE_HANDWRITE),
        PackSeed(PackIds.EMBED_ZH_SMALL_INT8, PackKind.EMBED),
    )

    /**
     * These checks run on first access to the object; a failed require aborts initialization, so
     * no caller sees an inconsistent registry.
     */
    init {
        // 类加载期自检：seed id 必须唯一。
        require(all.map { it.id }.distinct().size == all.size) {
            "注册表 id 必须唯一（目录名即真相，重复就装串了）"
        }
        // seed id 集与 PackIds.ALL 必须是同一组。
        require(all.map { it.id }.toSet() == PackIds.ALL.toSet()) {
            "注册表缺/多了条目：PackIds.ALL 与 all 必须同一组"
        }
    }

    /** 按 id 取登记；未登记的 id 返回 null。 */
    fun byId(id: String): PackSeed? = all.firstOrNull { it.id == id }
}
