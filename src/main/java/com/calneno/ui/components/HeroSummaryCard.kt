/*
 * Draws a full-width card headlining one figure: a label, a large value and a caption stacked in a
 * column, optionally beside an 88dp leading slot and above a full-width action button. The
 * background layers a vertical gradient from an accent-tinted top to the plain card colour, a
 * radial accent glow and a border that fades downward. Tint strengths depend on whether the theme
 * background reads as dark.
 */
package com.calneno.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.calneno.ui.theme.AppTheme

@Composable
fun HeroSummaryCard(
    label: String,
    value: String,
    caption: String,
    actionLabel: String?,
    onAction: () -> Unit,
    modifier: Modifier = Modifier,
    leading: (@Composable () -> Unit)? = null,
    supporting: (@Composable () -> Unit)? = null
) {
    val colors = AppTheme.colors
    val texts = AppTheme.texts
    val shape = RoundedCornerShape(AppTheme.radius.lg)
    // Luminance below 0.5 counts as dark; dark themes get stronger accent tints (glow 0.2 vs 0.1,
    // top tint 0.1 vs 0.07) so the accent still shows.
    val isDark = colors.background.luminance() < 0.5f
    val glowAlpha = if (isDark) 0.2f else 0.1f
    // Compositing the tinted accent over the card gives an opaque colour, so the gradient runs
    // between two opaque colours; it is recomputed only when one of these keys changes.
    val gradientTop = remember(colors.accent, colors.card, isDark) {
        colors.accent.copy(alpha = if (isDark) 0.1f else 0.07f).compositeOver(colors.card)
    }
    // The border is strongest at the top (alpha 0.95) and fades to 0.28 at the bottom.
    val borderBrush = remember(colors.divider) {
        Brush.verticalGradient(
            0f to colors.divider.copy(alpha = 0.95f),
            1f to colors.divider.copy(alpha = 0.28f)
        )
    }
    // Clipping comes before the background and glow so both stay inside the rounded corners.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(
                Brush.verticalGradient(
                    0f to gradientTop,
                    1f to colors.card
                )
            )
            .drawBehind {
                // For a 400x200 card the glow is centred at (88, 92) with radius 190, fading to
                // transparent.
                drawRect(
                    brush = Brush.radialGradient(
                        colors = listOf(
                            colors.accent.copy(alpha = glowAlpha),
                            Color.Transparent
                        ),
                        center = Offset(size.width * 0.22f, size.height * 0.46f),
                        radius = size.minDimension * 0.95f
                    )
                )
            }
            .border(1.dp, borderBrush, shape)
    ) {
        Column(
            modifier = Modifier.padding(AppTheme.space.card)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (leading != null) {
                    // The fixed 88dp square keeps the text column aligned whatever size the
                    // leading content has.
                    Box(
                        modifier = Modifier.width(88.dp).height(88.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        leading()
                    }
                    Spacer(Modifier.width(AppTheme.space.lg))
                }
                // Weight 1 gives the text column all width left after the leading slot and spacer.
                Column(modifier = Modifier.weight(1f)) {
                    Text(label, style = texts.caption)
                    Spacer(Modifier.height(AppTheme.space.xs))
                    Text(value, style = texts.heroNumber)
                    Spacer(Modifier.height(AppTheme.space.xs))
                    Text(caption, style = texts.aux.copy(fontWeight = FontWeight.Medium))
                    if (supporting != null) {
                        Spacer(Modifier.height(AppTheme.space.sm))
                        supporting()
                    }
                }
            }
            // A null actionLabel drops the button and its spacing, leaving onAction uncalled.
            if (actionLabel != null) {
                Spacer(Modifier.height(AppTheme.space.md))
                AppButton(actionLabel, onAction, Modifier.fillMaxWidth())
            }
        }
    }
}
