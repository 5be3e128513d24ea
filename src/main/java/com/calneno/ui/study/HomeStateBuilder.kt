/*
 * Computes the home screen figures from the word list, the learning count, the review and practice
 * timestamps, and the scheduled rows with settings. It reads the clock and the device zone once
 * per call. Review and practice timestamps are pooled, so both feed the streak and today's
 * attempts. The forecast covers tomorrow's window and uses the kernel named in settings.
 */
package com.calneno.ui.study

import com.calneno.data.AppSettings
import com.calneno.data.dao.ScheduledMemoryRow
import com.calneno.data.entity.Word
import java.time.LocalDate
import java.time.ZoneId

/**
 * ホーム統計の各 Flow を1つの [StudyHomeUiState] に統合するヘルパー。
 */
internal class HomeStateBuilder {
    suspend operator fun invoke(
        words: List<Word>,
        inProgress: Int,
        reviewTimestamps: List<Long>,
        practiceTimestamps: List<Long>,
        pair: Pair<List<ScheduledMemoryRow>, AppSettings>,
    ): StudyHomeUiState {
        val now = System.currentTimeMillis()
        val zone = ZoneId.systemDefault()
        val today = LocalDate.now(zone)
        val startOfToday = today.atStartOfDay(zone).toInstant().toEpochMilli()
        val allTimestamps = reviewTimestamps + practiceTimestamps
        val (rows, settings) = pair
        val forecast =
            TomorrowForecast.of(
                rows = rows,
                range = TomorrowForecast.window(zone, today),
                kernel = KernelHub.forId(settings.schedulingKernel, settings),
            )
        return StudyHomeUiState(
            dueCount = words.count { w -> w.nextReviewAt in 1..now },
            totalCount = words.size,
            masteredCount = words.count { w -> w.status == "MASTERED" },
            inProgressCount = inProgress,
            studyStreak = StudyStreak.streakDays(allTimestamps, zone, today),
            todayAttempts = allTimestamps.count { it in startOfToday..now },
            tomorrowForecast = forecast,
        )
    }
}
