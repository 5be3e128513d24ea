package com.calneno.ui.optimize

import com.calneno.optimize.Decision
import java.util.Locale

/** 校准结论供设置页摘要展示用：状态 → 一行人话。 */
fun CalibrateState.describeForSettings(): String =
    when (this) {
        CalibrateState.Idle -> "还没跑过校准"
        CalibrateState.Running -> "校准进行中"
        is CalibrateState.Failed -> "上次校准：$reason"
        is CalibrateState.Result -> {
            buildString {
                append(if (dryRun) "干跑" else "校准").append(" train ")
                    .append(nTrainTerms).append(" 项 / val ").append(nValTerms).append(" 项")
                // Locale.US keeps a dot as the decimal separator whatever the device locale.
                append("，loss ").append("%.3f".format(Locale.US, current.logloss))
                append("→")
                append("%.3f".format(Locale.US, candidate.logloss))
                val pct = improvePercent
                // The percentage is omitted when it is NaN or has overflowed; 0.500→0.450 prints
                // （+10.0%）, and %+ forces the sign.
                if (!pct.isInfinite() && !pct.isNaN()) {
                    append("（").append("%+.1f%%".format(Locale.US, pct)).append("）")
                }
                append("，结论 ")
                when (decision) {
                    // adopted separates parameters already applied from ones that are only
                    // eligible.
                    Decision.Adopt -> append(if (adopted) "已采纳" else "可采纳")
                    is Decision.Manual -> append("需人工确认：").append(reasons.joinToString("；"))
                    is Decision.Reject -> append("拒绝：").append(reasons.joinToString("；"))
                }
            }
        }
    }
