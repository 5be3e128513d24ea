package com.calneno.ui.mistake

import com.calneno.data.memory.Confidence
import com.calneno.data.memory.Hypercorrection

object MistakeIntake {
    /**
     * The intake rank for a new mistake (higher = earlier): 1 when [Hypercorrection]
     * schedules a re-test for this answer, otherwise 0.
     */
    fun priorityFor(confidence: Confidence, correct: Boolean): Int =
        if (Hypercorrection.retestDelayMinutes(confidence, correct) != null) 1 else 0
}
