/*
 * Declares the model pack id strings and collects them, in declaration order, into ALL.
 */
package com.calneno.modelpack

/** 模型包 id。 */
object PackIds {
    /**
     * A new constant is not in ALL until it is also listed there.
     */
    const val LLM_ZH_06B_INT4 = "llm-zh-06b-int4"
    const val VOICE_TTS = "voice-tts"
    const val VOICE_ASR = "voice-asr"
    const val OCR_STRUCTURE = "ocr-structure"
    const val DE_HANDWRITE = "de-handwrite"
    const val EMBED_ZH_SMALL_INT8 = "embed-zh-small-int8"

    /** 全部 6 个包。 */
    val ALL: List<String> = listOf(
        LLM_ZH_06B_INT4,
        VOICE_TTS,
        VOICE_ASR,
        OCR_STRUCTURE,
        DE_HANDWRITE,
        EMBED_ZH_SMALL_INT8,
    )
}
