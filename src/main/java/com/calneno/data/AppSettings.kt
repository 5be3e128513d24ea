package com.calneno.data

import com.calneno.data.memory.ExamEntry
import com.calneno.data.memory.ReviewStrictness

/** The user's settings, kept as one [com.calneno.data.entity.AppSetting] row per field. */
data class AppSettings(
    val reviewStrictness: ReviewStrictness = ReviewStrictness.AUTO,
    /** "FSRS" or "HALF_LIFE" (see KernelHub). */
    val schedulingKernel: String = "FSRS",
    /** Adopted calibration (21 FSRS weights); null uses the defaults. */
    val fsrsActiveParams: DoubleArray? = null,
    val examList: List<ExamEntry> = emptyList(),
    val interleavingEnabled: Boolean = true,
    val semanticInterleaveEnabled: Boolean = false,
    val confidenceEnabled: Boolean = false,
    val makeupAllowed: Boolean = true,
    val bestStreak: Int = 0,
    val examPauseCountsTime: Boolean = false,
    val reduceMotion: Boolean = false,
    val dailyWordGoal: Int = 20,
    val mockTimeLimitMin: Int = 60,
    val lastCalibrateReport: String? = null,
    /** 词库商店的目录地址；空串表示未设置，不访问网络。 */
    val dictCatalogueUrl: String = "",
    /** 更新检查（发布信息服务器）的地址；空串表示未设置，不检查更新。 */
    val updateServerUrl: String = "",
) {
    companion object {
        /** Exam dates, as epoch days: 2000-01-01 .. 2100-12-31. */
        val EXAM_DAY_RANGE: LongRange = 10_957L..47_846L
        /** Sprint retention, 50% .. 99%. */
        val EXAM_SPRINT_RANGE: ClosedFloatingPointRange<Double> = 0.50..0.99
        /** Days before the exam that the sprint covers. */
        val EXAM_WINDOW_RANGE: IntRange = 0..180
    }
}
