/*
 * Renders a themed card: a rounded surface in the theme's card color with a gradient border, a
 * hairline shadow and a faint top highlight on dark backgrounds, around caller content stacked in
 * a padded column.
 */
package com.calneno.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.dp
import com.calneno.ui.theme.AppTheme

@Composable
fun AppCard(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val colors = AppTheme.colors
    // Keyed on the divider color, so the border is rebuilt only when that color changes; alpha
    // fades from 0.8 at the top edge to 0.25 at the bottom.
    val chrome = remember(colors.divider) {
        BorderStroke(
            width = 1.dp,
            brush = Brush.verticalGradient(
                colorStops = arrayOf(
                    0.0f to colors.divider.copy(alpha = 0.8f),
                    1.0f to colors.divider.copy(alpha = 0.25f),
                ),
            ),
        )
    }
    // Background luminance below 0.5 counts as dark, so a near-black background enables the sheen
    // and a white one does not.
    val isDark = colors.background.luminance() < 0.5f
    // Faint highlight at the top of the card, only on dark backgrounds.
    val sheen = remember(isDark) {
        // The white tint fades to fully transparent by 55% of the card's height.
        if (isDark) {
            Modifier.background(
                brush = Brush.verticalGradient(
                    colorStops = arrayOf(
                        0.0f to Color.White.copy(alpha = 0.035f),
                        0.55f to Color.Transparent,
                    ),
                ),
            )
        } else {
            // An empty modifier leaves the Box unstyled on light backgrounds.
            Modifier
        }
    }
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(AppTheme.radius.lg),
        color = colors.card,
        contentColor = colors.primaryText,
        tonalElevation = 0.dp,
        shadowElevation = AppTheme.elevation.hairline,
        border = chrome,
    ) {
        // The sheen sits inside the Surface's rounded shape and outside the padding, so it reaches
        // the card's edges.
        Box(modifier = sheen) {
            Column(
                modifier = Modifier.padding(AppTheme.space.card),
                verticalArrangement = Arrangement.Top,
                content = { content() },
            )
        }
    }
}
