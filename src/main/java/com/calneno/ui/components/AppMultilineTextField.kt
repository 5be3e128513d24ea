/*
 * Renders a themed multi-line text input with an optional caption label above a BasicTextField.
 * The field's decoration box stacks a placeholder, the editable text, a small gap and a divider
 * line. The caller owns value and gets every edit through onValueChange, so the field shows only
 * the text passed back in. Colors, text styles and spacing all come from AppTheme.
 */
package com.calneno.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.calneno.ui.theme.AppTheme

@Composable
fun AppMultilineTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    placeholder: String? = null,
    minLines: Int = 4,
) {
    val colors = AppTheme.colors
    val texts = AppTheme.texts
    val space = AppTheme.space

    // The caller's modifier goes on the outer Column, so it sizes the label and the field
    // together.
    Column(modifier = modifier) {
        if (label != null) {
            Text(
                text = label,
                style = texts.caption,
                modifier = Modifier.padding(bottom = space.xs),
            )
        }
        // minLines sets the lowest height, four lines by default.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            textStyle = texts.body,
            minLines = minLines,
            cursorBrush = SolidColor(colors.accent),
            modifier = Modifier.fillMaxWidth(),
            decorationBox = { innerTextField ->
                Column {
                    // The placeholder shows only while value is exactly empty, so a single space
                    // hides it. It sits above innerTextField in the Column rather than on top of
                    // it.
                    if (value.isEmpty() && placeholder != null) {
                        Text(placeholder, style = texts.body.copy(color = colors.secondaryText))
                    }
                    innerTextField()
                    Spacer(Modifier.height(space.sm))
                    // Underline drawn along the bottom edge of the canvas
                    val onDraw = remember(colors) {
                        { drawScope: DrawScope ->
                            drawScope.drawLine(
                                color = colors.divider,
                                start = Offset(0f, drawScope.size.height),
                                end = Offset(drawScope.size.width, drawScope.size.height),
                                strokeWidth = 1f,
                            )
                        }
                    }
                    // onDraw is remembered with colors as its key, so the lambda is rebuilt only
                    // when the theme colors change. It draws a line of width 1f across the full
                    // width at y equal to the canvas height.
                    Canvas(Modifier.fillMaxWidth(), onDraw)
                }
            },
        )
    }
}
