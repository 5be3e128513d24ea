/*
 * Shows two tiles side by side that choose whether paused exam time is counted. Exactly one tile
 * is selected at any time, because the two tiles read opposite values of the same flag.
 */
package com.calneno.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.calneno.data.AppSettings
import com.calneno.ui.theme.AppTheme

@Composable
internal fun SettingsChoiceRow(viewModel: SettingsViewModel, settings: State<AppSettings>) {
    // selectableGroup groups the tiles as one set of choices for accessibility. Weight 1f on each
    // tile gives the two tiles equal width.
    Row(
        modifier = Modifier.selectableGroup(),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.space.sm),
        verticalAlignment = Alignment.Top,
    ) {
        ChoiceTile(
            "照常计时",
            settings.value.examPauseCountsTime,
            { viewModel.setExamPauseCountsTime(true) },
            Modifier.weight(1f),
        )
        // This tile is selected when the flag is false, and clicking it stores false.
        ChoiceTile(
            "暂停不计",
            !settings.value.examPauseCountsTime,
            { viewModel.setExamPauseCountsTime(false) },
            Modifier.weight(1f),
        )
    }
}
