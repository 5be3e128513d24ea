/*
 * Renders the statistics page from the state that StatsViewModel publishes, collected in a
 * lifecycle-aware way. The header always shows. The five cards appear only after the first
 * computed state arrives. Each card is built by StatsCard. The heatmap is a grid of small coloured
 * boxes, and every other chart is a column of BarRow bars. Each bar gets a 0..1 fraction that the
 * caller derives from the state's percentages or recall rates.
 */
package com.calneno.ui.stats

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.calneno.data.memory.SprintSurge
import com.calneno.ui.components.AppCard
import com.calneno.ui.components.PageHeader
import com.calneno.ui.components.EmptyState
import com.calneno.ui.theme.AppTheme
import kotlin.math.roundToInt

/** 统计页：复习热图、未来负荷带与冲刺警示、稳定度分布、耐久度、实测遗忘曲线。 */
@Composable
fun StatsScreen(viewModel: StatsViewModel, onBack: () -> Unit) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val colors = AppTheme.colors
    val texts = AppTheme.texts
    val load = state.load
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.background)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = AppTheme.space.pageH),
        verticalArrangement = Arrangement.spacedBy(AppTheme.space.md),
    ) {
        PageHeader("统计", onBack)
        // The default StatsUiState has loaded = false, so until buildStats has run once, only the
        // header is shown and no empty states flash up.
        if (!state.loaded) return@Column

        StatsCard("复习热图", "累计复习 ${state.reviewCount} 次，颜色越深当天复习越多。") {
            HeatmapGrid(state.heatmap)
        }

        StatsCard("未来两周复习负荷", "参与预测的卡片 ${load.usableCards} 张。") {
            LoadBandChart(load.bands)
            // The ratio is copied into a local so the null check below can smart-cast it. The
            // warning line shows only when the surge both warns and has a ratio.
            val ratio = load.surge.ratio
            if (load.surge.warn && ratio != null) {
                Spacer(Modifier.height(AppTheme.space.sm))
                Text(
                    "冲刺提醒（${load.surge.subject}）：${SprintSurge.warningLine(ratio)}",
                    style = texts.body.copy(color = colors.warningInk),
                )
            }
        }

        StatsCard("卡片稳定度分布", "稳定度越长，记得越久。") {
            // With no usable cards, every bin would be empty, so an empty state replaces the bars.
            if (load.usableCards == 0) {
                EmptyState(title = "还没有带稳定度的卡片", subtitle = "复习过几轮后，这里会显示卡片的稳定度分布。")
            } else {
                // sharePercent is 0..100. For example, 25 becomes a bar filled to 0.25.
                load.bins.forEach { BarRow(it.label, it.sharePercent / 100f, "${it.count} 张 · ${it.shareLabel}") }
            }
        }

        StatsCard("记忆耐久度", "半衰期达到各天数的单词占比。") {
            // This is also true for an empty list. Buckets are cumulative, so if the 1-day bucket
            // is zero, every bucket is zero. Words whose half-life is under one day count in no
            // bucket, so this empty state can show even when such words exist.
            if (state.durability.all { it.count == 0 }) {
                EmptyState(title = "还没有排期的单词", subtitle = "背过的单词排期后，这里会显示它们能记多久。")
            } else {
                state.durability.forEach {
                    BarRow("半衰期 ≥ ${it.minHalfLifeDays} 天", it.sharePercent / 100f, "${it.count} 个 · ${it.shareLabel}")
                }
            }
        }

        StatsCard("实测遗忘曲线", "按距上次复习的间隔分组，看你实际记住了多少。") {
            // curvePoints returns an empty list when there are fewer than MIN_CURVE_SAMPLES usable
            // samples.
            if (state.curve.isEmpty()) {
                EmptyState(
                    title = "复习记录还太少",
                    subtitle = "攒够 $MIN_CURVE_SAMPLES 次隔天的复习后，这里会画出你自己的遗忘曲线。",
                )
            } else {
                state.curve.forEach { p ->
                    val recall = p.observedRecall
                    BarRow(
                        p.label,
                        (recall ?: 0.0).toFloat(),
                        if (recall == null) "无样本" else "记住 ${(recall * 100).roundToInt()}%（${p.sampleCount} 次）",
                    )
                }
            }
        }
        Spacer(Modifier.height(AppTheme.space.lg))
    }
}

/** 统计页的一张卡：标题、说明和内容。 */
@Composable
private fun StatsCard(title: String, hint: String, content: @Composable () -> Unit) {
    // Title, hint and content are stacked with fixed small gaps inside one full-width card.
    AppCard(Modifier.fillMaxWidth()) {
        Text(title, style = AppTheme.texts.cardTitle)
        Spacer(Modifier.height(AppTheme.space.xs))
        Text(hint, style = AppTheme.texts.aux)
        Spacer(Modifier.height(AppTheme.space.sm))
        content()
    }
}

/** 热图：每列一周（周一到周日），可横向滑动，初始停在最近一周。 */
@Composable
private fun HeatmapGrid(cells: List<HeatCell>) {
    val colors = AppTheme.colors
    // With reverseScrolling, the scroll starts at the end of the row, so the most recent week is
    // visible first.
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState(), reverseScrolling = true),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // Every 7 consecutive cells form one column. This relies on the cells being ordered Monday
        // to Sunday within each week. A final partial week gives a shorter column.
        cells.chunked(7).forEach { week ->
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                week.forEach { cell ->
                    val color = when {
                        // A cell with no date is padding and stays invisible. Such cells also get
                        // no test tag or description below.
                        cell.date == null -> Color.Transparent
                        cell.level <= ReviewHeatmapLogic.LEVEL_NONE -> colors.heatIdle
                        else -> colors.accent.copy(alpha = cell.level.toFloat() / ReviewHeatmapLogic.MAX_LEVEL)
                    }
                    val cellModifier = Modifier
                        .size(10.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(color)
                    Box(
                        if (cell.date == null) cellModifier
                        else cellModifier.testTag("heat_${cell.date}").semantics {
                            contentDescription = "${cell.date} 复习热度 ${cell.level} 级"
                        },
                    )
                }
            }
        }
    }
}

/** 一行横条：标签、按 [fraction] 填充的条和右侧数值。 */
@Composable
private fun BarRow(label: String, fraction: Float, value: String) {
    val colors = AppTheme.colors
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label (96dp) and the value (104dp) have fixed widths, so the tracks line up across
        // rows. The track takes the remaining width through weight.
        Text(label, style = AppTheme.texts.aux, modifier = Modifier.width(96.dp))
        Box(
            Modifier
                .weight(1f)
                .height(8.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(colors.heatIdle),
        ) {
            Box(
                Modifier
                    .fillMaxWidth(fraction.coerceIn(0f, 1f))
                    .height(8.dp)
                    .background(colors.accent),
            )
        }
        Spacer(Modifier.width(AppTheme.space.sm))
        Text(value, style = AppTheme.texts.caption, modifier = Modifier.width(104.dp))
    }
}
