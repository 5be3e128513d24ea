/*
 * Renders the calibration section of the optimize screen and builds the strings it shows. The card
 * takes a CalibrateState, the rating count and the snapshot list, and sends every user action out
 * through callbacks. Its only local state is the Result the user last dismissed. When the state
 * holds a Result that is not adopted and not dismissed, the card also shows CalibrateResultDialog,
 * which compares current and candidate numbers and plots the candidate's bins with
 * CalibrationMiniChart. The plain helper functions at the bottom turn counts, timestamps and bins
 * into display text, so they can be called without Compose.
 */
package com.calneno.ui.optimize

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.calneno.optimize.Bin
import com.calneno.optimize.Decision
import com.calneno.optimize.ParamSnapshot
import com.calneno.ui.components.AppButton
import com.calneno.ui.theme.AppTheme
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs

/**
 * Used to turn the elapsed milliseconds in calibrationAgoLabel into whole days.
 */
private const val MILLIS_PER_DAY = 86_400_000L
/**
 * A fixed figure shown in the running message; nothing here measures how long a run takes.
 */
private const val RUNNING_EST_SECONDS = 8

/**
 * 校准区组件。纯显示 + 事件。
 */
@Composable
fun CalibrationCard(
    state: CalibrateState,
    ratingCount: Int,
    snapshots: List<ParamSnapshot>,
    onCalibrate: () -> Unit,
    onAdopt: () -> Unit,
    onRestoreDefault: () -> Unit,
    onExport: (ParamSnapshot) -> Unit,
    now: Long = System.currentTimeMillis(),
) {
    val colors = AppTheme.colors
    val texts = AppTheme.texts
    // The card counts as calibrated when at least one snapshot exists; the snapshot contents are
    // not checked.
    val calibrated = snapshots.isNotEmpty()
    val running = state is CalibrateState.Running
    // Once calibrated, recalibration is allowed at any rating count. Otherwise it needs 1000
    // ratings, the same threshold calibrationStatusLine uses. For example, 999 ratings and no
    // snapshots leaves the button disabled while the status line reads "还差 1 次评分".
    val enoughData = calibrated || ratingCount >= 1000

    Column(verticalArrangement = Arrangement.spacedBy(AppTheme.space.sm)) {
        Text(
            text = "校准 = 用你自己的复习记录拟合记忆曲线，排期不再套通用值。全部计算在本机完成，记录不出设备。",
            style = texts.caption.copy(color = colors.secondaryText),
        )
        // 数据进度披露
        Text(
            text = calibrationStatusLine(ratingCount, snapshots, now),
            style = texts.aux,
        )
        if (running) {
            Text(
                text = "正在用你的 $ratingCount 条记录拟合，大约 $RUNNING_EST_SECONDS 秒。可以继续用 App，好了会告诉你。",
                style = texts.caption.copy(color = colors.secondaryText),
            )
        }
        (state as? CalibrateState.Failed)?.let {
            // 校准失败：未采用，原参数不变，给出原因
            Text(
                text = "这次校准没通过体检（${it.reason}），已保留原参数。",
                style = texts.caption.copy(color = colors.warningInk),
            )
        }

        // While the state is Running the button is disabled, so this card cannot start a second
        // calibration during a run.
        AppButton(
            text = "重新校准",
            onClick = onCalibrate,
            modifier = Modifier.semantics {
                contentDescription = "用本机复习记录重新校准排期曲线"
            },
            enabled = enoughData && !running,
        )

        if (calibrated) {
            HorizontalDivider(color = colors.divider)
            Text(text = "参数快照", style = texts.cardTitle)
            // Each row's export button passes its own snapshot, not only the latest one.
            snapshots.forEach { snap ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = snapshotRowLabel(snap),
                        modifier = Modifier.weight(1f),
                        style = texts.caption.copy(color = colors.secondaryText),
                    )
                    TextButton(
                        onClick = { onExport(snap) },
                        modifier = Modifier.semantics {
                            contentDescription = "导出当前参数快照用于反馈问题"
                        },
                    ) {
                        Text("导出（贴 issue 用）", color = colors.accentInk)
                    }
                }
            }
        }

        Spacer(Modifier.height(AppTheme.space.xs))
        // 一键恢复默认参数
        TextButton(onClick = onRestoreDefault) {
            Text("恢复默认参数", color = colors.secondaryText)
        }
    }

    // 未采用且未被关掉的结果弹采用确认
    val result = state as? CalibrateState.Result
    // Remembered across recompositions. A Result that compares equal to the dismissed one stays
    // hidden, while any unequal Result reopens the dialog. Adopting does not set this value; the
    // dialog closes only once the incoming state is no longer an unadopted Result.
    var dismissedFor by remember { mutableStateOf<CalibrateState.Result?>(null) }
    if (result != null && !result.adopted && result != dismissedFor) {
        CalibrateResultDialog(
            result = result,
            onAdopt = onAdopt,
            onDismiss = { dismissedFor = result },
        )
    }
}

/**
 * 校准结果确认框 —— 误差、偏差、间隔变化与 pred vs obs 校准曲线；Manual 决策时额外列出提醒原因。
 */
@Composable
fun CalibrateResultDialog(result: CalibrateState.Result, onAdopt: () -> Unit, onDismiss: () -> Unit) {
    val colors = AppTheme.colors
    val texts = AppTheme.texts
    // A Manual decision changes the title and adds the reasons line below; every other decision
    // gets the plain title.
    val isManual = result.decision is Decision.Manual
    // Only the candidate's bins feed this figure. Bins with fewer than 20 samples are ignored, so
    // a result with no qualifying bins shows 0.0%.
    val maxDevPercent = resultMaxDeviationPercent(result.candidate.bins)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onAdopt) { Text("采用", color = colors.accentInk) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("先不用", color = colors.secondaryText) } },
        title = {
            Text(
                text = if (isManual) "校准结果想让你看一眼" else "校准完成，要采用新曲线吗？",
                style = texts.cardTitle,
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(AppTheme.space.sm)) {
                // Both loglosses are converted to Double only so fmt3 can format them.
                Text(
                    text = "预测误差：${fmt3(result.current.logloss.toDouble())} → ${fmt3(result.candidate.logloss.toDouble())}（越低越准）",
                    style = texts.aux,
                )
                Text(
                    text = "校准曲线最大偏差：${fmt1(maxDevPercent.toDouble())}%（预测和实际对得越齐越好）",
                    style = texts.aux,
                )
                Text(
                    text = "预计平均间隔：${fmt1(result.intervalBefore.toDouble())} 天 → ${fmt1(result.intervalAfter.toDouble())} 天",
                    style = texts.aux,
                )
                if (isManual) {
                    Text(
                        text = "提醒你：${result.reasons.joinToString("；")}。采用后到期日会重新分布，已完成的复习不受影响。",
                        style = texts.caption.copy(color = colors.warningInk),
                    )
                }
                Text(text = "预测 vs 实际（越贴对角线越准）", style = texts.caption)
                CalibrationMiniChart(
                    bins = result.candidate.bins,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(160.dp)
                        .semantics {
                            contentDescription = "校准曲线图：横轴预测召回率，纵轴实际召回率"
                        },
                )
            }
        },
    )
}

/** 极小的 pred→obs 校准曲线（对角线参考 + 各非空 bin 点） */
@Composable
fun CalibrationMiniChart(bins: List<Bin>, modifier: Modifier = Modifier) {
    val colors = AppTheme.colors
    // Each bin's predicted value becomes x and its observed value becomes y. For example, pred 0.8
    // and obs 0.6 on a 200×160 canvas give the point (160, 64).
    Canvas(modifier) {
        val w = size.width
        val h = size.height
        // The diagonal runs from bottom-left to top-right because canvas y grows downward; a point
        // on this line means prediction equals observation.
        drawLine(
            color = colors.divider,
            start = Offset(0f, h),
            end = Offset(w, 0f),
            strokeWidth = 1.5.dp.toPx(),
        )
        val radius = 3.dp.toPx()
        // Empty bins are skipped, but the n ≥ 20 rule used for the max deviation is not applied
        // here, so small bins still get a point. Values are clamped to 0..1 so every point stays
        // inside the canvas.
        bins.filter { !it.isEmpty }.forEach { b ->
            drawCircle(
                color = colors.accent,
                radius = radius,
                center = Offset(x = b.pred.coerceIn(0f, 1f) * w, y = h - b.obs.coerceIn(0f, 1f) * h),
            )
        }
    }
}

/** 状态行 —— 已校准 / 数据积累中 / 通用曲线 */
fun calibrationStatusLine(ratingCount: Int, snapshots: List<ParamSnapshot>, now: Long): String {
    // The first element is treated as the latest snapshot, so the caller's list order decides
    // which one is described.
    val latest = snapshots.firstOrNull()
    // The snapshot branch comes first, so a calibrated user never sees the countdown even when
    // their rating count is below 1000.
    return when {
        latest != null ->
            "已用你的 ${latest.nTerms} 次评分校准 · ${calibrationAgoLabel(latest.ts, now)}优化过"
        ratingCount < 1000 ->
            "还差 ${1000 - ratingCount} 次评分就能校准"
        else ->
            "还在用通用曲线 · 满 1000 次评分后可校准"
    }
}

fun calibrationAgoLabel(ts: Long, now: Long): String {
    // Integer division rounds down, so 36 hours ago shows as 1 day. A timestamp in the future
    // gives a negative count, which is clamped to 0 and shown as "今天".
    val days = ((now - ts) / MILLIS_PER_DAY).toInt().coerceAtLeast(0)
    return if (days == 0) "今天" else "$days 天前"
}

/** 单条快照行文本（时间 · 样本数 · 误差） */
fun snapshotRowLabel(snap: ParamSnapshot): String {
    // A new formatter is built on each call and uses the device's default time zone. Locale.US
    // keeps the digits ASCII.
    val date = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date(snap.ts))
    return "$date · ${snap.nTerms} 条记录 · 误差 ${fmt3(snap.logloss)}"
}

/**
 * 校准曲线最大偏差（%）—— 各非空、有效桶（n≥20）的 |pred−obs| 最大值，× 100；没有有效桶时为 0。
 */
fun resultMaxDeviationPercent(bins: List<Bin>): Float =
    bins.filter { !it.isEmpty && it.n >= 20 }
        .map { abs(it.pred - it.obs) }
        .maxOrNull()
        ?.times(100f) ?: 0f

/**
 * Locale.US makes the decimal separator always a dot, whatever the device locale.
 */
private fun fmt3(v: Double) = String.format(Locale.US, "%.3f", v)
private fun fmt1(v: Double) = String.format(Locale.US, "%.1f", v)
