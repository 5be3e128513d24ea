/*
 * Runs one FSRS self-calibration and publishes its progress as a StateFlow of CalibrateState.
 * start launches run, which sets Running and moves orchestrate onto the Default dispatcher.
 * orchestrate packs the review logs, trains, checks and evaluates the candidate, backtests both
 * parameter sets and asks FsrsGate for a verdict, ending in Result or Failed. adopt and
 * restoreDefault act afterwards on the published Result and on settings. Errors become a Failed
 * state or a false return rather than an exception.
 */
package com.calneno.ui.optimize

import android.app.Application
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.calneno.AppContainer
import com.calneno.CalneNoApp
import com.calneno.data.dao.ParamSnapshotDao
import com.calneno.data.memory.FsrsModel
import com.calneno.data.repository.ReviewLogRepository
import com.calneno.data.repository.SettingsRepository
import com.calneno.optimize.Decision
import com.calneno.optimize.FsrsGate
import com.calneno.optimize.FsrsTrainer
import com.calneno.optimize.LogPacker
import com.calneno.optimize.Packed
import com.calneno.optimize.ParamSnapshot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale

/**
 * 设置页 FSRS 个性化的自校准编排器。
 *
 * 把数据导出、端侧训练、验证集评估、回测、门禁裁决、快照写入串成一次运行；裁决由 [FsrsGate] 决定，
 * 编排器只串流程。
 *
 * 采纳才写 param_snapshot（留最近 5 份）+ fsrsActiveParams；还原 = 清空 fsrsActiveParams（不删快照）。
 */
class CalibrateViewModel(
    private val reviewLogs: ReviewLogRepository,
    private val snapshots: ParamSnapshotDao,
    private val settings: SettingsRepository,
    private val trainer: FsrsTrainer,
    /** 训练迭代次数，原样透传给训练器。 */
    private val iters: Int = FsrsTrainer.DEFAULT_ITERS,
    /** 日志输出：无异常走 Log.i，带异常走 Log.e；测试可注入捕获。 */
    private val log: (message: String, err: Throwable?) -> Unit = { m, e ->
        if (e == null) Log.i(TAG, m) else Log.e(TAG, m, e)
    },
    /** 时钟注入：快照记录采纳时刻，测试可控时间。 */
    private val now: () -> Long = { System.currentTimeMillis() },
) : ViewModel() {

    // orchestrate, fail and adopt all write this, so the latest write is what the UI sees through
    // ui.
    private val _ui = MutableStateFlow<CalibrateState>(CalibrateState.Idle)
    val ui: StateFlow<CalibrateState> = _ui.asStateFlow()

    /** 启动一次校准；已在运行时直接忽略，不并发。 */
    fun start(dryRun: Boolean = false) {
        // Only Running blocks a new run; a Result or Failed state is simply replaced by the next
        // run.
        if (_ui.value is CalibrateState.Running) return
        viewModelScope.launch { run(dryRun) }
    }

    /** 执行一次编排并返回终态；UI 走 [start]。 */
    suspend fun run(dryRun: Boolean): CalibrateState {
        // Set before the dispatcher switch so observers see Running at once; calling run directly
        // skips the guard in start.
        _ui.value = CalibrateState.Running
        return try {
            // orchestrate publishes its own terminal state to _ui as well as returning it.
            withContext(Dispatchers.Default) { orchestrate(dryRun) }
        } catch (t: Throwable) {
            // 兜底：编排中任何未预见异常都记日志并降级为失败态，不让进程崩溃。
            log("FSRS 校准编排异常：${flatMessage(t)}", t)
            // fail publishes the Failed state and returns it, so the caller and the UI agree.
            fail("校准异常：${flatMessage(t)}")
        }
    }

    /**
     * 采纳：写 param_snapshot（留最近 5 份）并换上 fsrsActiveParams。
     * 写库前再跑一遍 S0 常识校验，通过才入库。
     * 返回是否真的写入。
     */
    suspend fun adopt(): Boolean {
        // Idle, Running and Failed all return false here without a log line.
        val state = _ui.value as? CalibrateState.Result ?: return false
        if (state.dryRun) {
            log("干跑的报告不许直接换核", null)
            return false
        }
        // 门禁拒绝的结论不入库
        if (state.decision is Decision.Reject) return false
        val cand = state.report.paramsAsDoubles()
        // NP is the expected parameter count, which the log text gives as 21.
        if (cand.size != FsrsModel.NP) {
            log("候选参数不是 21 项，拒绝写库：实际 ${cand.size} 项", null)
            return false
        }
        // A non-null result describes the violation and blocks the write; null means the order
        // check passed.
        FsrsGate.s0OrderViolation(cand)?.let { v ->
            log("采纳前常识校验不过：$v", null)
            return false
        }

        try {
            // 快照入库并只留最近 5 份，再换活跃参数
            val snapshot = ParamSnapshot(
                params = cand.joinToString(","),
                ts = now(),
                nTerms = state.report.nTerms,
                logloss = state.candidate.logloss.toDouble(),
                engineVer = ParamSnapshot.ENGINE_VER,
            )
            // The insert comes before the prune so the new snapshot is counted among those kept.
            // If a later step throws, the snapshot may already exist without being active.
            snapshots.insert(snapshot)
            snapshots.pruneToMostRecent(ParamSnapshot.MAX_KEEP)

            // Active params change only after the snapshot is stored, so what goes live always has
            // a saved copy.
            settings.update { it.copy(fsrsActiveParams = cand) }
            // Setting adopted makes describeForSettings show the adopted label instead of the
            // adoptable one.
            _ui.value = state.copy(adopted = true)
            log("已采纳校准参数：loss ${pct3(state.current.logloss)}→${pct3(state.candidate.logloss)}，快照留 5 份可回滚", null)
            return true
        } catch (t: Throwable) {
            log("写快照 / 换活跃参数失败：${flatMessage(t)}", t)
            return false
        }
    }

    /** 还原默认：清空 fsrsActiveParams（不删快照）。 */
    suspend fun restoreDefault(): Boolean = try {
        // With null here, the next orchestrate falls back to FsrsModel.DEFAULT_PARAMS; the current
        // UI state is left as it is.
        settings.update { it.copy(fsrsActiveParams = null) }
        log("已恢复默认 FSRS 参数（快照原样保留）", null)
        true
    } catch (t: Throwable) {
        log("恢复默认失败：${flatMessage(t)}", t)
        false
    }

    // ── 核心编排 ──

    internal suspend fun orchestrate(dryRun: Boolean): CalibrateState {
        // 1) 取全部复习记录并打包
        val logs = reviewLogs.getAll()
        // fail publishes the Failed state before orchestrate returns it.
        if (logs.isEmpty()) return fail("还没有可校准的复习记录：先去背几天，让 review_log 攒下轨迹")

        val packed = LogPacker.pack(logs)
        // Only training terms are gated; a thin validation set just adds a note through
        // sliceNotes.
        if (packed.nTrainTerms < FsrsGate.MIN_TERMS) {
            return fail("数据不足：${packed.nTrainTerms}/${FsrsGate.MIN_TERMS}")
        }

        // 2) 当前活跃参数；没有或项数不对时用默认参数
        val current = settings.current()
        // Stored params of the wrong length are replaced by the defaults, both as the training
        // start and as the comparison baseline.
        val curParams = current.fsrsActiveParams?.takeIf { it.size == FsrsModel.NP }
            ?: FsrsModel.DEFAULT_PARAMS

        // 3) 端侧训练，没有结果则保留原参数
        val report = trainer.train(packed, curParams, iters)
            ?: return failWithLog("端侧训练器没跑出结果（缺少 libfsrsjni.so 或原生训练失败），已保留原参数")

        // 4) S0 常识校验，不过则拦下
        val cand = report.paramsAsDoubles()
        // Same check adopt repeats before writing; a violation here ends the run before any
        // evaluation.
        FsrsGate.s0OrderViolation(cand)?.let { v ->
            return failWithLog("候选参数被常识校验拦下：$v")
        }

        // 5) 在验证集上分别评估当前参数与候选参数
        val curMetrics = trainer.evaluate(packed, curParams)
            ?: return failWithLog("验证集评估没跑出结果（原生评估失败），已保留原参数")
        // Both parameter sets are scored on the same packed data, so their loglosses are directly
        // comparable.
        val candMetrics = trainer.evaluate(packed, cand)
            ?: return failWithLog("验证集评估没跑出结果（原生评估失败），已保留原参数")

        // 6) 回测当前参数与候选参数的调度
        val items = LogPacker.items(LogPacker.clean(logs))
        // Backtests run on the cleaned raw logs rather than the packed set, and their meanInterval
        // values feed intervalBefore and intervalAfter.
        val btCur = FsrsGate.backtest(items, curParams)
        val btCand = FsrsGate.backtest(items, cand)

        // 7) 门禁裁决，切片告警文案一并交给 decide
        val decision = FsrsGate.decide(
            cur = curMetrics,
            cand = candMetrics,
            rep = report,
            btCur = btCur,
            btCand = btCand,
            sliceNotes = sliceNotes(packed),
        )
        // A Reject becomes Failed here, so adopt normally never finds a rejected Result; a Manual
        // verdict passes through into the Result.
        if (decision is Decision.Reject) {
            return failWithLog("门禁拒绝：${decision.reasons.joinToString("；")}")
        }

        val result = CalibrateState.Result(
            report = report,
            current = curMetrics,
            candidate = candMetrics,
            decision = decision,
            nTrainTerms = packed.nTrainTerms,
            nValTerms = packed.nValTerms,
            dryRun = dryRun,
            intervalBefore = btCur.meanInterval,
            intervalAfter = btCand.meanInterval,
        )
        // Published here, then also returned to run.
        _ui.value = result
        log("校准${if (dryRun) "干跑" else "完成"}：train ${packed.nTrainTerms} 项 / val ${packed.nValTerms} 项，loss ${pct3(curMetrics.logloss)}→${pct3(candMetrics.logloss)}，结论 ${decisionLabel(decision)}", null)
        return result
    }

    /** 验证集偏少时给出切片告警文案。 */
    private fun sliceNotes(packed: Packed): List<String> {
        val notes = ArrayList<String>()
        // For example, 150 validation terms gives one note, while 200 or more gives none.
        if (packed.nValTerms < VAL_THIN_TERMS) {
            notes += "验证集偏少（${packed.nValTerms} 项），改善幅度参考价值有限"
        }
        return notes
    }

    // Publishes to the UI as a side effect of building the state.
    private fun fail(reason: String): CalibrateState.Failed =
        CalibrateState.Failed(reason).also { _ui.value = it }

    private fun failWithLog(reason: String): CalibrateState.Failed {
        log(reason, null)
        return fail(reason)
    }

    // Walks the cause chain, giving text like "IllegalStateException: a / IOException: b", cut to
    // 300 characters.
    private fun flatMessage(t: Throwable): String =
        generateSequence(t) { it.cause }.joinToString(" / ") { "${it.javaClass.simpleName}: ${it.message.orEmpty()}" }
            .take(300)

    // Infinity also prints as "NaN"; Locale.US keeps a dot as the decimal separator.
    private fun pct3(v: Float): String =
        if (v.isInfinite() || v.isNaN()) "NaN" else String.format(Locale.US, "%.3f", v)

    companion object {
        private const val TAG = "CalibrateViewModel"
        /** 验证集项数低于此值时追加告警文案。 */
        const val VAL_THIN_TERMS = 200

        // Leaves iters, the logger and the clock at their defaults.
        fun of(container: AppContainer): CalibrateViewModel = CalibrateViewModel(
            reviewLogs = container.reviewLogRepository,
            snapshots = container.database.paramSnapshotDao(),
            settings = container.settingsRepository,
            trainer = container.fsrsTrainer,
        )

        // Used only to build the log line at the end of orchestrate.
        private fun decisionLabel(d: Decision): String = when (d) {
            is Decision.Adopt -> "可采纳"
            is Decision.Reject -> "拒绝（${d.reasons.joinToString("；")}）"
            is Decision.Manual -> "需人工确认（${d.reasons.joinToString("；")}）"
        }

        class Factory(private val application: Application) : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                // True for CalibrateViewModel itself or any of its supertypes.
                if (modelClass.isAssignableFrom(CalibrateViewModel::class.java)) {
                    // Assumes the Application is CalneNoApp. Any other Application class throws
                    // ClassCastException here.
                    val c = (application as CalneNoApp).container
                    // The cast holds because T is CalibrateViewModel or one of its supertypes.
                    return of(c) as T
                }
                throw IllegalArgumentException("未知 ViewModel 类型：${modelClass.name}")
            }
        }
    }
}

/** 校准结论供设置页摘要展示用：状态 → 一行人话。 */
fun CalibrateState.describeForSettings(): String =
    when (this) {
        CalibrateState.Idle -> "还没跑过校准"
        CalibrateState.Running -> "校准进行中"
        is CalibrateState.Failed -> "上次校准：$reason"
        is CalibrateState.Result -> {
            // For example: "校准 train 500 项 / val 120 项，loss 0.400→0.350（+12.5%），结论 可采纳", where
            // 12.5 = (0.4 − 0.35) / 0.4 × 100.
            buildString {
                append(if (dryRun) "干跑" else "校准").append(" train ")
                    .append(nTrainTerms).append(" 项 / val ").append(nValTerms).append(" 项")
                // Unlike pct3, the losses are formatted directly, so non-finite values are not
                // mapped to "NaN".
                append("，loss ").append("%.3f".format(Locale.US, current.logloss))
                append("→")
                append("%.3f".format(Locale.US, candidate.logloss))
                val pct = improvePercent
                // When improvePercent is NaN, the whole bracketed percentage is left out.
                if (!pct.isInfinite() && !pct.isNaN()) {
                    append("（").append("%+.1f%%".format(Locale.US, pct)).append("）")
                }
                append("，结论 ")
                when (decision) {
                    // The Adopt label follows the adopted flag that adopt sets.
                    Decision.Adopt -> append(if (adopted) "已采纳" else "可采纳")
                    is Decision.Manual -> append("需人工确认：").append(reasons.joinToString("；"))
                    is Decision.Reject -> append("拒绝：").append(reasons.joinToString("；"))
                }
            }
        }
    }
