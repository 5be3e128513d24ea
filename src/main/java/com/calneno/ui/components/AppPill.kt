/*
 * Draws a small rounded label chip: one Row whose fill and inner padding come from AppTheme radius
 * and spacing tokens, holding an optional colored circle and then a single line of caption text.
 * Callers choose both colors, and the component fixes only the shape, spacing and Medium weight.
 */
package com.calneno.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.calneno.ui.theme.AppTheme

/** leadingDot 이 주어질 때 점의 지름. */
private val PillDotSize = 12.dp

/**
 * 둥근 모서리의 알약형 표식. [container] 배경 위에 [ink] 색 caption(Medium)으로
 * [label] 을 한 줄로 그린다.
 *
 * [leadingDot] 이 주어지면 같은 `Row` 안, 라벨 왼쪽에 해당 색의 원형 점을 그린다.
 */
@Composable
fun AppPill(
    container: Color,
    ink: Color,
    label: String,
    modifier: Modifier = Modifier,
    leadingDot: Color? = null,
) {
    val texts = AppTheme.texts
    // The caller's modifier comes first, so its size or margins sit outside the fill; background
    // runs before padding, so the fill also covers the padded area.
    Row(
        modifier = modifier
            .background(container, RoundedCornerShape(AppTheme.radius.sm))
            .padding(horizontal = AppTheme.space.sm, vertical = AppTheme.space.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With a null leadingDot neither dot nor spacer is emitted, so the label starts right at
        // the inner padding.
        if (leadingDot != null) {
            // Clipping before background turns the 12dp square fill into a circle.
            Box(
                modifier = Modifier
                    .size(PillDotSize)
                    .clip(CircleShape)
                    .background(leadingDot),
            )
            Spacer(Modifier.width(AppTheme.space.sm))
        }
        // With maxLines = 1, a long label is cut off instead of wrapping; copy keeps the caption's
        // other style values and overrides only color and weight.
        Text(
            text = label,
            maxLines = 1,
            style = texts.caption.copy(
                color = ink,
                fontWeight = FontWeight.Medium,
            ),
        )
    }
}
