/*
 * Draws a full-width, pill-height button in either an outlined or a filled form, with all colors
 * resolved from the theme before either form is built. The tone only affects the outlined form: it
 * sets the border and the label color, while the filled form takes its fill from the theme
 * background's brightness. A single interaction source is shared by the button and
 * rememberPressScale, so a press on the button animates the scale applied through graphicsLayer.
 */
package com.calneno.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.calneno.ui.motion.rememberPressScale
import com.calneno.ui.theme.AppTheme

/**
 * Full-width, pill-height button with a press-scale effect.
 *
 * [secondary] renders the outlined, transparent variant; otherwise the primary
 * fill is used. The label uses the theme's body text style.
 */
@Composable
public fun AppButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    secondary: Boolean = false,
    enabled: Boolean = true,
    tone: AppButtonTone = AppButtonTone.Default,
) {
    val colors = AppTheme.colors
    val texts = AppTheme.texts
    // Remembered so the same source survives recomposition; the button emits its press events into
    // it, and rememberPressScale reads them from it.
    val interactionSource = remember { MutableInteractionSource() }
    val scale by rememberPressScale(interactionSource)
    // Tint for the disabled fill and border.
    val disabledInk = colors.accent.copy(alpha = 0.28f)
    // The tone picks the border color and the label color of the outlined variant.
    val (strokeInk, toneInk) = when (tone) {
        AppButtonTone.Success -> colors.success to colors.successInk
        AppButtonTone.Warning -> colors.warning to colors.warningInk
        AppButtonTone.Default -> colors.accent to colors.accentInk
    }
    // The order of checks decides the label color: disabled always wins, so a disabled outlined
    // Warning button gets secondaryText, while an enabled one gets warningInk.
    val labelColor = when {
        !enabled -> colors.secondaryText
        secondary -> toneInk
        else -> colors.onAccent
    }
    // Dark themes fill solid buttons with accent; light themes with accentInk.
    val isDarkTheme = colors.background.luminance() < 0.5f
    // For example, a background with luminance 0.1 gives accent and one with 0.9 gives accentInk,
    // but any disabled button gets disabledInk first.
    val fillColor = when {
        !enabled -> disabledInk
        isDarkTheme -> colors.accent
        else -> colors.accentInk
    }
    // Only the outlined form draws this border.
    val strokeColor = if (enabled) strokeInk else disabledInk
    val labelStyle = texts.body.copy(color = labelColor, fontWeight = FontWeight.Medium)
    val contentPadding = PaddingValues(horizontal = AppTheme.space.lg, vertical = AppTheme.space.sm)
    // graphicsLayer scales the drawn button without changing its measured size, so neighboring
    // layout does not shift while it is pressed.
    val sized = modifier
        .fillMaxWidth()
        .height(AppTheme.size.pill)
        .graphicsLayer {
            scaleX = scale
            scaleY = scale
        }
    if (secondary) {
        val shape = RoundedCornerShape(AppTheme.radius.xl)
        // Disabled colors are left to the defaults here, but the label's explicit style color
        // still applies.
        OutlinedButton(
            onClick = onClick,
            modifier = sized,
            enabled = enabled,
            shape = shape,
            colors = ButtonDefaults.outlinedButtonColors(
                containerColor = Color.Transparent,
                contentColor = labelColor,
            ),
            border = BorderStroke(1.5.dp, strokeColor),
            contentPadding = contentPadding,
            interactionSource = interactionSource,
        ) {
            // The color set in labelStyle takes precedence over the button's content color.
            Text(text = text, style = labelStyle)
        }
    } else {
        val shape = RoundedCornerShape(AppTheme.radius.xl)
        // disabledContainerColor matches the disabled fillColor, so the fill looks the same
        // whether it comes from containerColor or the disabled slot.
        Button(
            onClick = onClick,
            modifier = sized,
            enabled = enabled,
            shape = shape,
            colors = ButtonDefaults.buttonColors(
                containerColor = fillColor,
                contentColor = labelColor,
                disabledContainerColor = disabledInk,
                disabledContentColor = colors.secondaryText,
            ),
            contentPadding = contentPadding,
            interactionSource = interactionSource,
        ) {
            Text(text = text, style = labelStyle)
        }
    }
}
