/*
 * Computes and draws a memory-retention curve for one card. CardRecallCurve turns FSRS parameters,
 * a stored stability and the days elapsed since the last review into a RecallCurvePlacement. That
 * placement holds today's recall, the days until recall falls to the target, a window width, and
 * daily curve points shifted so that today is x = 0. RecallCurveSection shows a collapsible card
 * whose summary line comes from dropPhrase; when expanded, it hands the placement to
 * RecallCurveChart, which maps the points onto a Canvas and adds readable text.
 * formatIntervalLabel and daysAgoLabel turn day counts into short labels.
 */
package com.calneno.ui.study

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.calneno.data.entity.Word
import com.calneno.data.memory.FsrsModel
import com.calneno.data.memory.Scheduling
import com.calneno.ui.components.AppCard
import com.calneno.ui.motion.MotionSpec
import com.calneno.ui.theme.AppTheme
import kotlin.math.ceil
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * 기억 곡선 차트의 데이터 계산 — Compose 나 Canvas 에 의존하지 않는 순수 함수 모음.
 *
 * 곡선 자체는 FSRS 수식 [FsrsModel] 을 그대로 따릅니다.
 */
object CardRecallCurve {
    /** 다음 복습 간격의 기본 상한(일) */
    const val DEFAULT_MAX_INTERVAL_DAYS = 3650.0

    /** 이보다 오래 경과한 값은 [placement] 에서 쓸 수 없는 입력으로 봅니다. */
    const val MAX_ELAPSED_DAYS = 365.0 * 100

    /** 화면에 그릴 x축 구간 길이의 상한(일) */
    const val MAX_WINDOW_DAYS = 730.0

    /** 화면에 그릴 x축 구간 길이의 하한(일) */
    const val MIN_WINDOW_DAYS = 14.0

    /** 저장된 안정성 값을 곡선 계산에 쓸 수 있게 정리합니다 — [FsrsModel.sanitizeStability] 로 위임 */
    fun sanitizeStability(raw: Double?): Double = FsrsModel.sanitizeStability(raw)

    /** [elapsedDays] 일 경과 시점의 기억 유지율 (음수 경과는 0 으로 봅니다). */
    fun recallAt(w: DoubleArray, stabilityDays: Double, elapsedDays: Double): Double =
        FsrsModel.recall(w, sanitizeStability(stabilityDays), elapsedDays.coerceAtLeast(0.0))

    /** `[fromDay]`..`[toDay]` 정수 일마다의 (경과 일, 기억 유지율) 목록 — 구간이 비면 빈 목록 */
    fun points(
        w: DoubleArray,
        stabilityDays: Double,
        fromDay: Int,
        toDay: Int,
    ): List<Pair<Double, Double>> {
        // An inverted range yields no points. placement always asks for at least 15 days (window
        // of 14 or more plus the start day), so its list is never empty.
        if (fromDay > toDay) return emptyList()
        // Stability is cleaned once and reused for every sampled day.
        val stability = sanitizeStability(stabilityDays)
        return (fromDay..toDay).map { t ->
            t.toDouble() to FsrsModel.recall(w, stability, t.toDouble())
        }
    }

    /** 목표 유지율 [targetRetention] 에 이르는 다음 복습 간격(일) — [FsrsModel.nextIntervalDays] 로 위임 */
    fun dueMarkerDays(
        w: DoubleArray,
        stabilityDays: Double,
        targetRetention: Double,
        maxIntervalDays: Double,
    ): Double = FsrsModel.nextIntervalDays(
        w,
        sanitizeStability(stabilityDays),
        targetRetention,
        maxIntervalDays,
    )

    /**
     * 지금([elapsedDays] 일 경과)부터 다음 복습 기준선 뒤까지 그릴 구간과 곡선을 계산합니다.
     *
     * - 현재 유지율은 [recallAt] 으로 구합니다.
     * - x축 구간 길이는 기준선보다 3일 넉넉하게 잡되 [MIN_WINDOW_DAYS]..[MAX_WINDOW_DAYS] 로 제한합니다.
     * - 곡선의 x 값은 지금을 0 으로 둔 일 수입니다.
     *
     * - [stabilityDays]/[elapsedDays] 가 유한하지 않거나 범위를 벗어나면, 또는 계산 결과가 유한하지 않으면 null
     */
    fun placement(
        w: DoubleArray,
        stabilityDays: Double,
        targetRetention: Double,
        elapsedDays: Double,
        maxIntervalDays: Double,
    ): RecallCurvePlacement? {
        // Reject inputs the curve cannot use before calling the model: stability that is
        // non-finite or not positive, and elapsed time that is negative or non-finite.
        if (stabilityDays.isInfinite() || stabilityDays.isNaN() || stabilityDays <= 0.0) return null
        if (elapsedDays.isInfinite() || elapsedDays.isNaN() || elapsedDays < 0.0) return null
        // Elapsed times beyond a hundred years are also treated as unusable.
        if (elapsedDays > MAX_ELAPSED_DAYS) return null
        // dueMarker counts days from the last review, the same interval the scheduler computes. A
        // non-finite result aborts the whole placement.
        val dueMarker = dueMarkerDays(w, stabilityDays, targetRetention, maxIntervalDays)
        if (dueMarker.isInfinite() || dueMarker.isNaN()) return null

        // recallAt clamps elapsed time at zero, which the guard above already guarantees here.
        val currentRecall = recallAt(w, stabilityDays, elapsedDays)
        if (currentRecall.isInfinite() || currentRecall.isNaN()) return null

        // Converts the interval to days from today. A negative value means the card is already
        // overdue: an interval of 10 with 12 days elapsed gives -2.
        val futureDueMarker = dueMarker - elapsedDays
        // The window runs three days past the marker, at least 14 and at most 730 days, rounded
        // up. Elapsed 5 with interval 40 gives ceil(38) = 38. Elapsed 2.5 with interval 10 gives
        // max(10.5, 14) = 14.
        val windowDays = ceil(maxOf(3.0 + futureDueMarker, MIN_WINDOW_DAYS))
            .coerceAtMost(MAX_WINDOW_DAYS)
            .toInt()
        // Samples whole days from the first integer day at or after now, then shifts them by
        // elapsedDays. The first x therefore lies in [0, 1), and the last can pass windowDays by
        // under a day. With elapsed 2.5 and a window of 14, days 3..17 become x 0.5..14.5.
        val startDay = ceil(elapsedDays).toInt()
        val points = points(w, stabilityDays, startDay, startDay + windowDays)
            .map { (t, r) -> (t - elapsedDays) to r }

        // Arguments follow constructor order: window, today's recall, days from today to the
        // marker, then the shifted points.
        return RecallCurvePlacement(
            windowDays,
            currentRecall,
            futureDueMarker,
            points,
        )
    }
}

/**
 * 评分反馈里“这条记忆还会留多久”的折叠卡：
 *
 * 收起时先给一句人话摘要（几天不看它就掉到目标线），展开才是遗忘曲线本身的读图。
 *
 * - 只在 FSRS 调度内核下出现，其他内核整块不渲染。
 * - 折叠默认收起。
 * - 无障碍：整张图带一句可读描述。
 */
@Composable
fun RecallCurveSection(
    word: Word,
    scheduling: Scheduling,
    elapsedDays: Double,
    modifier: Modifier = Modifier,
) {
    val c = AppTheme.colors
    val t = AppTheme.texts
    val settings = AppTheme.settings

    // FSRS 才有曲线；非 FSRS 整块不渲染（不是禁用灰色，是不存在——说不出的维度）
    val kernel = KernelHub.forId(settings.schedulingKernel, settings)
    // Only the kernel whose id is FSRS gets a section. For any other kernel the composable returns
    // before emitting anything.
    if (kernel.id != "FSRS") return

    // Uses the active FSRS parameters from settings, and falls back to the model defaults when
    // there are none.
    val params = settings.fsrsActiveParams ?: FsrsModel.DEFAULT_PARAMS
    // Collapsed by default. rememberSaveable keeps the toggle across configuration changes.
    var expanded by rememberSaveable { mutableStateOf(false) }

    // Null when the word has no stored stability or when placement rejects the inputs. Both cases
    // show the no-curve text.
    val placement = word.fsrsStability?.let {
        CardRecallCurve.placement(params, it, scheduling.targetRecall, elapsedDays, scheduling.maxIntervalDays)
    }

    // The arrow turns 180 degrees when expanded, using the snap spec from MotionSpec.
    val arrowRot by animateFloatAsState(
        targetValue = if (expanded) 180f else 0f,
        animationSpec = MotionSpec.snap,
        label = "curveFoldArrow",
    )

    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Spacer(Modifier.height(AppTheme.space.sm))
        // The whole card is the click target that flips expanded.
        AppCard(modifier = Modifier.fillMaxWidth().clickable { expanded = !expanded }) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(text = "这条记忆还会留多久", style = t.cardTitle)
                    Spacer(Modifier.height(2.dp))

                    val summary = if (placement == null) {
                        "还没评过分，暂时没有曲线"
                    } else {
                        "按现在的稳定度，${dropPhrase(placement)}"
                    }
                    Text(text = summary, color = c.secondaryText, style = t.caption)
                }
                // The same label serves as the visible hint and as the icon's content description.
                val toggleLabel = if (expanded) "收起" else "展开"
                Text(
                    text = toggleLabel,
                    style = t.caption.copy(color = c.accentInk),
                )
                Spacer(Modifier.width(AppTheme.space.xs))
                Icon(
                    imageVector = Icons.Filled.KeyboardArrowDown,
                    contentDescription = toggleLabel,
                    modifier = Modifier.graphicsLayer(rotationZ = arrowRot),
                    tint = c.accentInk,
                )
            }

            if (expanded) {
                Spacer(Modifier.height(AppTheme.space.md))
                if (placement == null) {
                    // 老卡没稳定度（还没评过分 / 读数不可信）——诚实说没有，而不是画个假曲线
                    Text(
                        text = "这张卡还没有可用的稳定度读数（没评过分，或那份读数不可信），画不出遗忘曲线；评一次分之后这里就会出现。",
                        color = c.secondaryText,
                        style = t.caption,
                    )
                } else {
                    RecallCurveChart(placement = placement, targetRetention = scheduling.targetRecall)
                }
            }
        }
    }
}

/** “掉到目标线”这半句的人话：已经过期 → “N 天前就掉破了目标线”；否则 → 间隔标签 + “就掉到目标线”。 */
fun dropPhrase(placement: RecallCurvePlacement): String =
    if (placement.markerDaysFromToday < 0) {
        // Overdue case: the negated offset becomes a days-ago label. An offset of -2.6 reads as 3
        // days ago, and anything under one day reads as today.
        daysAgoLabel(-placement.markerDaysFromToday) + "就掉破了目标线"
    } else {
        // Zero or positive offsets go through formatIntervalLabel, so 0.25 reads as 6 hours.
        formatIntervalLabel(placement.markerDaysFromToday) + "就掉到目标线"
    }

private fun daysAgoLabel(days: Double): String = when {
    // Values under one day or non-finite read as today. Otherwise the days are rounded to the
    // nearest whole number.
    days.isInfinite() || days.isNaN() || days < 1 -> "今天"
    else -> "${days.roundToInt()} 天前"
}

/** 极简折线图：Canvas 自绘。 */
@Composable
private fun RecallCurveChart(
    placement: RecallCurvePlacement,
    targetRetention: Double,
    modifier: Modifier = Modifier,
) {
    val c = AppTheme.colors
    val t = AppTheme.texts
    val pts = placement.points
    // xMax is the window width. x values past it are clamped to the right edge by xOf.
    val xMax = placement.windowDays
    // Percentages are rounded, so 0.9 shows as 90.
    val targetPct = (targetRetention * 100).roundToInt()
    val nowPct = (placement.todayRecall * 100).roundToInt()
    val drop = dropPhrase(placement)
    val markerIsFuture = placement.markerIsFuture
    // 一整张图的无障碍描述：说人话，对着图能对上。
    val chartDescription =
        "遗忘曲线：今天大约还记得 $nowPct%，不再复习的话$drop；" +
            "横轴从今天往后数（左缘就是今天），" +
            "橙虚线是目标保留率 $targetPct%，" +
            "${if (markerIsFuture) "两线交点那颗橙点就是这张卡下一次该复习的日子。" else "交点落在今天左边，也就是这张卡已经该复习了，所以图上不画那颗点。"}"

    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(140.dp)
                .semantics { contentDescription = chartDescription },
        ) {
            val padL = 0f
            val padR = 0f
            val padT = 0f
            // Only the bottom has padding, which leaves room below the x-axis line.
            val padB = 14.dp.toPx()
            val w = size.width - padL - padR
            val h = size.height - padT - padB   // 画布坐标 y=0 在顶端
            // The lower y bound sits 0.06 below the smaller of the last point's recall and the
            // target, floored at zero. A last recall of 0.8 and a target of 0.9 give 0.74. Calling
            // last() relies on placement always producing points.
            val yMin = (minOf(pts.last().second, targetRetention) - 0.06).coerceAtLeast(0.0)

            // yOf places higher recall nearer the top, relative to yMin. xOf scales days by xMax
            // and clamps them to the plot width.
            fun yOf(r: Double): Float = padT + ((1.0 - r) / (1.0 - yMin)).toFloat().coerceIn(0f, h) * h
            fun xOf(u: Double): Float = padL + (u / xMax).toFloat().coerceIn(0f, 1f) * w

            // 坐标轴骨架
            drawLine(c.divider, Offset(padL, padT + h), Offset(padL + w, padT + h), strokeWidth = 1.dp.toPx())
            // The vertical axis at the left edge marks today.
            drawLine(c.divider, Offset(padL, padT), Offset(padL, padT + h), strokeWidth = 1.dp.toPx())

            // 目标保留率虚线（暖橙强调：就是那颗交点所在的高度）
            drawLine(
                color = c.warning,
                start = Offset(padL, yOf(targetRetention)),
                end = Offset(padL + w, yOf(targetRetention)),
                strokeWidth = 1.5f.dp.toPx(),
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 8f), 0f),
            )

            // 遗忘曲线
            val path = Path().apply {
                // The path starts at the left edge at today's recall, because the first sampled
                // point may sit up to a day to the right.
                moveTo(padL, yOf(placement.todayRecall))   // 曲线从今天的保留率起
                for ((u, r) in pts) {
                    lineTo(xOf(u), yOf(r))
                }
            }
            drawPath(path, color = c.accent, style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round))

            // 下次复习点——只在它落在今天右边时画。
            if (markerIsFuture) {
                // The dot sits where the target line meets the marker day. It is clamped to the
                // right edge when the marker lies beyond the window.
                val mx = xOf(min(placement.markerDaysFromToday, xMax.toDouble()))
                drawCircle(c.warning, radius = 4.dp.toPx(), center = Offset(mx, yOf(targetRetention)))
            }
        }

        Spacer(Modifier.height(AppTheme.space.xs))
        // 图下一行人话摘要，对着图能对上。
        Text(
            text = "现在大约还记得 $nowPct%，不再复习的话$drop" +
                if (markerIsFuture) "（图上那颗橙点就是它）。" else "（交点在今天左边，图上不画点）。",
            color = c.primaryText,
            style = t.caption,
        )
        Spacer(Modifier.height(AppTheme.space.xs))
        Text(
            text = "图怎么读：横轴是距今天的天数（左缘那条竖线就是今天，往后封顶 730 天，交点超出时贴在右缘），" +
                "纵轴是预测的保留率；蓝线是“不再复习”时的下滑，它在左缘的高度就是今天的保留率，" +
                "橙虚线是设置里的目标保留率，两线交点就是这张卡下一次该复习的日子。这个日子由调度器同一条公式给出（不是另算的），" +
                "只是换算到“距今天”这把尺子上：它是上次评分排出的间隔里还没走完的那一段。" +
                "交点落到今天左边就说明已经逾期，这时候上面那行会说它几天前就掉破了。" +
                "评一次分之后稳定度会更新，这条曲线跟着重画。",
            color = c.secondaryText,
            style = t.caption,
        )
    }
}

/**
 * 间隔天数的人话标签：不到 1 小时按分钟（至少 1 分钟），不到 1 天按小时，不到 60 天按天，
 * 不到 1 年按月，再长按年；例如 0.25 → "6 小时"，3.4 → "3 天"，95 → "3 个月"。
 */
fun formatIntervalLabel(days: Double): String = when {
    // Under one hour the label uses minutes, at least 1: 0.01 days gives 14 minutes, and tiny
    // values give 1.
    days < 1.0 / 24 -> "${(days * 1440).roundToInt().coerceAtLeast(1)} 分钟"
    days < 1.0 -> "${(days * 24).roundToInt()} 小时"
    // Values just under 60 still round up, so 59.6 reads as 60 days.
    days < 60.0 -> "${days.roundToInt()} 天"
    // Months use 30-day units, so 95 gives 3 and 364 gives 12.
    days < 365.0 -> "${(days / 30).roundToInt()} 个月"
    else -> "${(days / 365).roundToInt()} 年"
}
