package com.calneno.data.memory

/**
 * Hypercorrection path: a SURE-but-WRONG answer is a high-confidence error and earns a
 * near-immediate re-test. Unsure-wrong and correct answers keep the normal schedule.
 */
object Hypercorrection {
    /** Delay for the near-immediate re-test. */
    const val RETEST_DELAY_MINUTES = 10L

    /** Only a SURE-and-WRONG answer gets the re-test delay; everything else (correct answers,
     * unsure answers) keeps the normal schedule → null. */
    fun retestDelayMinutes(conf: Confidence?, recalled: Boolean): Long? =
        if (conf == Confidence.SURE && !recalled) RETEST_DELAY_MINUTES else null
}
