/*
 * Builds the whole statistics state from settings and from five observed database streams. It
 * recomputes all of it whenever any one of them emits. The two review-log streams are first paired
 * in a nested combine, because the typed combine overloads take at most five flows. The work runs
 * on Dispatchers.Default, and the result is held as a StateFlow that starts as an unloaded
 * StatsUiState. buildStats is a plain function of its inputs plus a clock value and a zone, and
 * the helpers below it turn raw rows into curve and durability buckets.
 */
package com.calneno.ui.stats

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calneno.CalneNoApp
import com.calneno.data.AppSettings
import com.calneno.data.dao.ReviewGapRow
import com.calneno.data.dao.ScheduledExcerptRow
import com.calneno.data.dao.ScheduledMemoryRow
import com.calneno.data.entity.Mistake
import com.calneno.data.memory.DueForecast
import com.calneno.data.memory.ForecastCfg
import com.calneno.data.memory.FsrsModel
import com.calneno.data.memory.KernelRating
import com.calneno.ui.study.schedulingForSubject
import java.time.Instant
import java.time.ZoneId
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.stateIn

/** 统计页：从词、错题、书摘和复习日志各表算出 [StatsUiState]，表一变就重算。 */
class StatsViewModel(application: Application) : AndroidViewModel(application) {
    private val container = (application as CalneNoApp).container
    private val db = container.database

    val state: StateFlow<StatsUiState> = combine(
        container.settingsRepository.settings,
        db.wordDao().observeScheduledMemoryRows(),
        db.mistakeDao().observeByMastered(false),
        db.excerptDao().observeScheduledRows(),
        combine(
            db.reviewLogDao().observeTimestamps(),
            db.reviewLogDao().observeGapRows(KernelRating.AGAIN.ordinal + 1),
        ) { ts, gaps -> ts to gaps },
    ) { settings, words, mistakes, excerpts, (timestamps, gaps) ->
        buildStats(settings, words, mistakes, excerpts, timestamps, gaps, System.currentTimeMillis(), ZoneId.systemDefault())
    }
        .flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), StatsUiState())
}

/** 实测遗忘曲线的分桶边界（天）：第 i 桶收 [edges[i], edges[i+1])，最后一桶收其后全部。 */
internal val CURVE_EDGES = listOf(0.0, 1.0, 3.0, 7.0, 14.0, 30.0, 90.0)

/** 样本少于此数时不画曲线（显示空状态）。 */
internal const val MIN_CURVE_SAMPLES = 10

/** 耐久度分桶的半衰期下限（天）。 */
internal val DURABILITY_DAYS = listOf(1, 7, 30, 90, 365)

/** 一次算出统计页全部数据。 */
internal fun buildStats(
    settings: AppSettings,
    words: List<ScheduledMemoryRow>,
    mistakes: List<Mistake>,
    excerpts: List<ScheduledExcerptRow>,
    timestamps: List<Long>,
    gaps: List<ReviewGapRow>,
    now: Long,
    zone: ZoneId,
): StatsUiState {
    // The calendar day in the given zone anchors both the heatmap and the scheduling lookup.
    val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
    val cards = ForecastCards.of(words, mistakes, excerpts, now)
    // A null subject gives the general scheduling. Its target recall and max interval drive the
    // overall forecast.
    val scheduling = schedulingForSubject(settings, null, today)
    val cfg = ForecastCfg(
        retention = scheduling.targetRecall,
        maxIntervalDays = scheduling.maxIntervalDays,
        newPerDay = settings.dailyWordGoal,
    )
    // The model falls back to the default parameters when no fitted parameters are stored in
    // settings.
    val w = settings.fsrsActiveParams ?: FsrsModel.DEFAULT_PARAMS
    // The cards are converted once and shared by the main forecast and by the surge lambda.
    val forecastCards = cards.toForecastCards()
    // The surge check gets the scheduling lookup itself, so it can derive each subject's own
    // config from cfgBase. Its forecasts use the same weights w as the main bands.
    val surge = sprintSurgeFor(
        settings = settings,
        cards = { forecastCards },
        cfgBase = cfg,
        today = today,
        scheduleOf = ::schedulingForSubject,
        forecast = { c, laneCfg -> DueForecast.forecast(c, laneCfg, w) },
    )
    return StatsUiState(
        loaded = true,
        heatmap = ReviewHeatmapLogic.cells(timestamps, today, zone = zone),
        reviewCount = timestamps.size,
        load = LoadViz(
            bands = DueForecast.forecast(forecastCards, cfg, w),
            bins = StabilityBins.bin(cards.map { it.stabilityDays }),
            usableCards = cards.size,
            surge = surge,
        ),
        durability = durabilityBuckets(words.map { it.halfLifeDays }),
        curve = curvePoints(gapSamples(gaps)),
    )
}

/** 复习日志行 → 曲线样本：只取有正的、有限的间隔的行。 */
internal fun gapSamples(rows: List<ReviewGapRow>): List<GapSample> = rows.mapNotNull { row ->
    row.gapDays?.takeIf { it.isFinite() && it > 0.0 }?.let { GapSample(it, row.correct) }
}

/** 按 [CURVE_EDGES] 分桶算每桶实测回忆率；样本不足 [MIN_CURVE_SAMPLES] 回空表。 */
internal fun curvePoints(samples: List<GapSample>): List<CurvePoint> {
    // Below the threshold, the screen shows its empty state instead of a sparse curve.
    if (samples.size < MIN_CURVE_SAMPLES) return emptyList()
    // There is one point per edge, so there are always 7 points when enough samples exist, even if
    // some buckets are empty.
    return CURVE_EDGES.indices.map { i ->
        val lo = CURVE_EDGES[i]
        // The last edge has no upper neighbour, so its bucket is open-ended.
        val hi = CURVE_EDGES.getOrNull(i + 1)
        // The lower bound is inclusive and the upper bound exclusive. For example, a gap of
        // exactly 3.0 days lands in the 3-7 bucket, not the 1-3 bucket.
        val inBin = samples.filter { it.gapDays >= lo && (hi == null || it.gapDays < hi) }
        CurvePoint(
            label = if (hi == null) "${lo.toInt()} 天以上" else "${lo.toInt()}-${hi.toInt()} 天",
            midGapDays = if (hi == null) lo * 1.5 else (lo + hi) / 2,
            observedRecall = if (inBin.isEmpty()) null else inBin.count { it.recalled }.toDouble() / inBin.size,
            sampleCount = inBin.size,
        )
    }
}

/** 耐久度：半衰期至少达到各 [DURABILITY_DAYS] 的记忆数与占比（按有限正值的总数算）。 */
internal fun durabilityBuckets(halfLives: List<Double>): List<DurabilityBucket> {
    // Non-finite and non-positive half-lives are excluded from both the counts and the
    // denominator.
    val valid = halfLives.filter { it.isFinite() && it > 0.0 }
    return DURABILITY_DAYS.map { min ->
        val count = valid.count { it >= min }
        // For example, 3 of 8 valid half-lives is 37.5%, which rounds to 38. An empty list gives 0
        // instead of dividing by zero.
        DurabilityBucket(min, count, if (valid.isEmpty()) 0 else (count * 100.0 / valid.size).roundToInt())
    }
}
