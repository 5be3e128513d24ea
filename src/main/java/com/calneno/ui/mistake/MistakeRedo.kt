package com.calneno.ui.mistake

import com.calneno.data.entity.Mistake
import com.calneno.data.memory.CardState
import com.calneno.data.memory.KernelRating
import com.calneno.data.memory.KernelState
import com.calneno.data.memory.MemoryState
import com.calneno.data.memory.Scheduling
import com.calneno.data.memory.SchedulingKernel

private const val DAY_MS = 86_400_000L

/**
 * One redo checkpoint of [mistake] at [now]: the kernel reviews it (GOOD when [passed], AGAIN
 * otherwise), the system's next review follows the kernel's interval under [scheduling], and
 * mastery is judged on this checkpoint and the one before it.
 */
internal fun redoCheckpoint(
    kernel: SchedulingKernel,
    scheduling: Scheduling,
    mistake: Mistake,
    passed: Boolean,
    now: Long,
): Mistake {
    // Days since the previous redo, or since the capture for the first one.
    val elapsedDays = (now - (mistake.lastRedoAt ?: mistake.createdAt)).coerceAtLeast(0L) / DAY_MS.toDouble()
    val before = KernelState(
        mistake.fsrsStability,
        mistake.fsrsDifficulty ?: MemoryState.NEW.difficulty,
        if (mistake.fsrsStability == null) CardState.LEARNING else CardState.REVIEW,
    )
    val rating = if (passed) KernelRating.GOOD else KernelRating.AGAIN
    val after = kernel.review(before, elapsedDays, rating, null)
    val intervalDays = kernel.nextIntervalDays(after, rating, scheduling.targetRecall, scheduling.maxIntervalDays)
    val history = listOfNotNull(mistake.lastRedoPassed?.let { it to 0.0 }) + (passed to elapsedDays)
    return mistake.copy(
        fsrsStability = after.stability,
        fsrsDifficulty = after.difficulty,
        nextReviewAt = now + (intervalDays * DAY_MS).toLong(),
        lastRedoAt = now,
        lastRedoPassed = passed,
        mastered = MistakeMastery.isMastered(history),
    )
}
