/*
 * Draws a centred placeholder for an empty list: a column holding an optional tinted icon, a title
 * and a smaller hint, spaced and padded by theme values.
 */
package com.calneno.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import com.calneno.ui.theme.AppTheme

/** Centred placeholder for an empty list: optional icon, title and a hint below. */
@Composable
fun EmptyState(title: String, subtitle: String, icon: ImageVector? = null, modifier: Modifier = Modifier) {
    val colors = AppTheme.colors
    // The caller's modifier comes first, then full width and xl padding are added on top of it.
    Column(
        modifier.fillMaxWidth().padding(AppTheme.space.xl),
        verticalArrangement = Arrangement.spacedBy(AppTheme.space.sm),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon is decorative, so it has no content description, and nothing is drawn when it
        // is null.
        if (icon != null) Icon(icon, contentDescription = null, tint = colors.secondaryText)
        Text(title, style = AppTheme.texts.cardTitle, textAlign = TextAlign.Center)
        Text(subtitle, style = AppTheme.texts.aux, textAlign = TextAlign.Center)
    }
}
