package com.calneno.ui.study

/**
 * 学习首页的数字：到期、总数、已掌握、学习中、连续天数、今日作答次数与明天的排期。
 */
data class StudyHomeUiState(
    val dueCount: Int = 0,
    val totalCount: Int = 0,
    val masteredCount: Int = 0,
    val inProgressCount: Int = 0,
    val studyStreak: Int = 0,
    val todayAttempts: Int = 0,
    val tomorrowForecast: TomorrowLoad = TomorrowLoad(wordCount = 0, sampledCount = 0, predictedRecallPercent = 0),
)
