/*
 * Draws one option of a single-choice row as centred text. The background, text and border colours
 * all switch on selected. Because padding comes after selectable in the modifier chain, the padded
 * area is part of the tap target. Role.RadioButton lets accessibility services announce the tile
 * as a radio option.
 */
package com.calneno.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.calneno.ui.theme.AppTheme

/** One option of a single-choice row; the selected tile is filled with the accent tint. */
@Composable
fun ChoiceTile(label: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val colors = AppTheme.colors
    val shape = RoundedCornerShape(AppTheme.radius.md)
    Text(
        text = label,
        style = AppTheme.texts.aux.copy(color = if (selected) colors.accentInk else colors.primaryText),
        textAlign = TextAlign.Center,
        modifier = modifier
            .background(if (selected) colors.accentSoft else colors.card, shape)
            .border(1.dp, if (selected) colors.accent else colors.divider, shape)
            .selectable(selected = selected, onClick = onClick, role = Role.RadioButton)
            .padding(vertical = AppTheme.space.sm, horizontal = AppTheme.space.xs),
    )
}
