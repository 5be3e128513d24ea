/*
 * Counts consecutive local days with at least one timestamp, ending today, or yesterday if today
 * has none.
 */
package com.calneno.ui.study

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** 连续学习天数（纯函数，不读时钟）。 */
object StudyStreak {
    /**
     * 从今天往回数、每天至少一次作答的连续天数；今天还没学时从昨天数起（连续还没断），
     * 昨天也没学则为 0。晚于今天的时间戳不算。
     */
    fun streakDays(timestamps: List<Long>, zone: ZoneId, today: LocalDate): Int {
        val days = timestamps.mapTo(HashSet()) { Instant.ofEpochMilli(it).atZone(zone).toLocalDate() }
        // Example: with timestamps yesterday and two days ago but none today, counting starts at
        // yesterday and returns 2.
        var day = if (today in days) today else today.minusDays(1)
        var streak = 0
        while (day in days) {
            streak++
            day = day.minusDays(1)
        }
        return streak
    }
}
