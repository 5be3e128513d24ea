package com.calneno.ui.mistake

import java.io.File

/**
 * Carries a captured photo and its prefill text from the capture screen to the next
 * screen. One-shot and in-memory: [take] hands the pair over once and clears it.
 */
object MistakeCaptureHandoff {
    private var file: File? = null
    private var prefillText: String = ""

    @Synchronized
    fun stash(file: File, text: String) {
        // Overwrites any untaken pair, so only the latest capture is handed over.
        this.file = file
        prefillText = text
    }

    @Synchronized
    fun take(): Pair<File, String>? {
        // Returns null when nothing was stashed or the pair was already taken.
        val f = file ?: return null
        val t = prefillText
        file = null
        prefillText = ""
        return f to t
    }
}
