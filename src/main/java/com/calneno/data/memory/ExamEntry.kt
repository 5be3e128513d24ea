package com.calneno.data.memory

/** An exam with its date, linked subjects and sprint retention settings. */
data class ExamEntry(
    val name: String,
    val epochDay: Long,
    val subjects: List<String> = emptyList(),
    val rSprint: Double = DEFAULT_R_SPRINT,
    val windowDays: Int = DEFAULT_WINDOW_DAYS,
) {
    companion object {
        const val DEFAULT_NAME = "考试"
        /**
         * Defaults: sprint retention 0.95, applied over 30 days before the exam.
         */
        const val DEFAULT_R_SPRINT = 0.95
        const val DEFAULT_WINDOW_DAYS = 30
    }
}
