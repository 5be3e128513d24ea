/*
 * Plots a per-day expected review load as a shaded band of mean plus or minus one standard
 * deviation, with the mean drawn as a stroked line on top. Below the plot it shows a sentence
 * about the busiest day and a caption. The busiest day is found once and reused in the
 * accessibility description and the summary text. When no day has a positive mean, an empty state
 * is shown instead.
 */
package com.calneno.ui.stats

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.calneno.data.memory.DayBand
import com.calneno.ui.components.EmptyState
import com.calneno.ui.theme.AppTheme
import kotlin.math.roundToInt

/**
 * Draws the expected daily review load as a line with a shaded ±1 standard-deviation
 * band around it, followed by a summary of the busiest day and an explanatory caption.
 * Shows an empty state when no day has any expected load.
 */
@Composable
fun LoadBandChart(
    bands: List<DayBand>,
    modifier: Modifier = Modifier,
) {
    val colors = AppTheme.colors
    val texts = AppTheme.texts

    // An empty list or one where every mean is zero or negative returns early, so the later maxBy,
    // maxOf and bands[0] calls always see at least one element.
    if (bands.none { it.mean > 0.0 }) {
        EmptyState(
            title = "接下来两周还没有可画的负荷",
            subtitle = "评满一轮分、排期落库之后，这里才会画出负荷。",
        )
        return
    }

    // maxBy keeps the first day with the highest mean; dayIndex + 1 turns it into a one-based day
    // number for the text.
    val peak = bands.maxBy { it.mean }
    val description =
        "未来 ${bands.size} 天复习负荷带：峰值在第 ${peak.dayIndex + 1} 天，" +
            "预计 ${peak.mean.roundToInt()} 项；实线是每天的期望项数，阴影是它的波动范围。"

    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Canvas(modifier = Modifier.fillMaxWidth().height(160.dp).semantics { contentDescription = description }) {
            // The divisor is at least 1, so a single day sits at x = 0 instead of dividing by
            // zero; with 14 days, index 13 maps to the full width.
            fun x(index: Int): Float = size.width * (index.toFloat() / (bands.size - 1).coerceAtLeast(1))
            // The 15% headroom keeps the band's top off the edge: a highest mean + sd of 20 gives
            // top = 23, and y clamps anything outside 0..top.
            val top = bands.maxOf { it.mean + it.sd } * 1.15
            fun y(value: Double): Float = size.height * (1f - (value / top).toFloat().coerceIn(0f, 1f))

            // Shaded ±1 sd band, drawn first so the mean line sits above it.
            val band = Path().apply {
                moveTo(x(0), y(bands[0].mean + bands[0].sd))
                bands.forEachIndexed { i, b -> lineTo(x(i), y(b.mean + b.sd)) }
                // The lower edge is traced back from the last day to the first, clamped at zero,
                // so close() joins it into one filled shape.
                for (i in bands.indices.reversed()) lineTo(x(i), y(maxOf(bands[i].mean - bands[i].sd, 0.0)))
                close()
            }
            drawPath(band, color = colors.accent.copy(alpha = 0.18f))

            // Mean line.
            val line = Path().apply {
                // Only the first point uses moveTo, so the line is one continuous path through
                // every day.
                bands.forEachIndexed { i, b ->
                    if (i == 0) moveTo(x(i), y(b.mean)) else lineTo(x(i), y(b.mean))
                }
            }
            drawPath(line, color = colors.accent, style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round))
        }

        Spacer(Modifier.height(AppTheme.space.xs))
        Text(
            text = "最忙的是第 ${peak.dayIndex + 1} 天，预计 ${peak.mean.roundToInt()} 项。",
            color = colors.primaryText,
            style = texts.body,
        )
        Spacer(Modifier.height(AppTheme.space.xs))
        Text(
            text =
                "实线是那天预计要处理的项数，阴影是它的波动范围（±1 个标准差）。带子里除了已排期的到期复习，" +
                    "还含两笔：忘了的卡按返工概率摊到之后几天，以及设置里「每日新词」目标随后产生的学习步" +
                    "（每张新词约 2.5 次）。它和上方「有排期的词」不是同一把尺：这里数的是一天里要处理多少项，" +
                    "那里数的是整个库已排期的词一共多少，谁大谁小都不说明问题。一张卡都还没背时，这条带也不会是零。",
            color = colors.secondaryText,
            style = texts.caption,
        )
    }
}
