/*
 * Lays out the shared page header row: back button, small gap, title and optional trailing
 * actions, all vertically centred.
 */
package com.calneno.ui.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.calneno.ui.theme.AppTheme

/** Page header: back arrow, then the page title taking the remaining width, then any trailing [actions]. */
@Composable
fun PageHeader(
    title: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    actions: @Composable RowScope.() -> Unit = {},
) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) { BackIcon(AppTheme.colors) }
        Spacer(Modifier.width(AppTheme.space.xs))
        // weight(1f) makes the title take whatever width the back button and actions leave, so the
        // actions stay at the right edge.
        Text(title, style = AppTheme.texts.pageTitle, modifier = Modifier.weight(1f))
        actions()
    }
}
