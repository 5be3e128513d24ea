package com.calneno.data.memory

/**
 * Shared "start remembering" initialization: enabled means due tomorrow, memory disabled means no due date.
 */

object Enrollment {
    private const val ONE_DAY_MS = 86_400_000L
    /**
     * 0 stands for "no due date". When enabled, the due time is exactly 24 hours after now.
     */
    fun initialNextReviewAt(now: Long, enabled: Boolean = true): Long = if (enabled) now + ONE_DAY_MS else 0L
}
