/*
 * Pairs the scheduled rows with the settings unchanged, so one combined value can reach
 * HomeStateBuilder.
 */
package com.calneno.ui.study

import com.calneno.data.AppSettings
import com.calneno.data.dao.ScheduledMemoryRow

/**
 * ホーム統計用に、スケジュール済み行と設定を [Pair] にまとめる。
 */
internal class HomeRowsWithSettings {
    suspend operator fun invoke(
        rows: List<ScheduledMemoryRow>,
        settings: AppSettings,
    ): Pair<List<ScheduledMemoryRow>, AppSettings> = rows to settings
}
