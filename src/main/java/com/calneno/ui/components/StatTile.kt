package com.calneno.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calneno.ui.theme.AppTheme

/**
 * 값 문자열 길이에 따라 `statValue` 폰트 크기를 정한다.
 *
 * 기본 크기는 34sp이며, `baseSp` 로 낮출 수 있다(reference 타일은 26sp).
 *   - 3자 이하 → baseSp 그대로
 *   - 4자 → 0.74x
 *   - 5자 → 0.62x
 *   - 6자 → 0.53x
 *   - 7자+ → 0.46x
 */
internal fun statValueFontSizeSp(value: String, baseSp: Float = 34f): Float {
    // Length counts UTF-16 chars, so commas and signs also shrink the value; an empty string or up
    // to 3 chars keeps baseSp. Example: "12,345" is 6 chars, giving 34 × 0.53 ≈ 18sp.
    val factor = when (value.length) {
        in 0..3 -> 1.0f
        4 -> 0.74f
        5 -> 0.62f
        6 -> 0.53f
        else -> 0.46f
    }
    // The smallest step on a Reference tile is 26 × 0.46 ≈ 12sp.
    return baseSp * factor
}

/**
 * 스탯 타일 — 값·라벨 세로 배치.
 */
@Composable
fun StatTile(
    value: String,
    label: String,
    modifier: Modifier = Modifier,
    tier: StatTileTier = StatTileTier.Primary,
) {
    val colors = AppTheme.colors
    val texts = AppTheme.texts
    // reference 타일은 값 크기(26sp)·색(secondaryText)을 낮춘다. 라벨·형태는 동일.
    val baseSp = if (tier == StatTileTier.Reference) 26f else 34f
    val valueColor = if (tier == StatTileTier.Reference) colors.secondaryText else colors.primaryText
    val borderAlpha = if (tier == StatTileTier.Reference) 0.4f else 0.6f
    // fillMaxHeight lets the card take the full height its parent allows.
    Surface(
        modifier = modifier.fillMaxHeight(),
        shape = RoundedCornerShape(AppTheme.radius.lg),
        color = colors.card,
        contentColor = colors.primaryText,
        tonalElevation = 0.dp,
        shadowElevation = AppTheme.elevation.none,
        // reference 타일은 테두리만 더 연하게(alpha 0.4) 준다.
        border = BorderStroke(1.dp, colors.divider.copy(alpha = borderAlpha)),
    ) {
        Column(modifier = Modifier.padding(AppTheme.space.card)) {
            // Scaling only reduces the size; any text still too wide for the single line is
            // clipped, not wrapped.
            Text(
                text = value,
                // 값은 한 줄에 유지하고, 자릿수가 클수록 폰트를 단계적으로 줄인다.
                maxLines = 1,
                style = texts.statValue.copy(
                    color = valueColor,
                    fontSize = statValueFontSizeSp(value, baseSp).sp,
                ),
            )
            Spacer(modifier = Modifier.height(AppTheme.space.xs))
            Text(text = label, style = texts.caption)
        }
    }
}
