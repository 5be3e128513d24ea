/*
 * Renders a tip inside a themed card, with a label pill above the tip text and, on request, an
 * evidence caption below it. A second composable draws the same pill on its own.
 */
package com.calneno.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.material3.Text
import com.calneno.tips.Tip
import com.calneno.ui.theme.AppTheme

/** Tip card with the "[科学验证]" badge always shown. */
@Composable
fun TipCard(tip: Tip, modifier: Modifier = Modifier, showEvidence: Boolean = false) {
    val c = AppTheme.colors
    val t = AppTheme.texts
    AppCard(modifier) {
        // The theme's small spacing step separates the pill, the text and any caption.
        Column(verticalArrangement = Arrangement.spacedBy(AppTheme.space.sm), horizontalAlignment = Alignment.Start) {
            AppPill(c.accentSoft, c.accentInk, "[\u79d1\u5b66\u9a8c\u8bc1]")
            Text(tip.text, style = t.body)
            // showEvidence defaults to false, so callers get only the pill and the text unless
            // they opt in.
            if (showEvidence) {
                Text(tip.evidence, style = t.caption)
            }
        }
    }
}

@Composable
fun ScienceBadge(modifier: Modifier = Modifier) {
    val c = AppTheme.colors
    // This uses the same colours and label as the card's pill, so the two stay visually alike.
    AppPill(c.accentSoft, c.accentInk, "[\u79d1\u5b66\u9a8c\u8bc1]", modifier)
}
