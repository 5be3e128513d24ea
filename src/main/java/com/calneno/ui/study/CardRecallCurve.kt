package com.calneno.ui.study

import com.calneno.data.memory.FsrsModel
import kotlin.math.ceil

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
        // A reversed range yields an empty list instead of a descending one.
        if (fromDay > toDay) return emptyList()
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
        // Invalid stability or elapsed values are rejected here rather than sanitized, so no curve
        // is drawn for them.
        if (stabilityDays.isInfinite() || stabilityDays.isNaN() || stabilityDays <= 0.0) return null
        if (elapsedDays.isInfinite() || elapsedDays.isNaN() || elapsedDays < 0.0) return null
        // Keeps ceil(elapsedDays).toInt() and startDay + windowDays well inside Int range.
        if (elapsedDays > MAX_ELAPSED_DAYS) return null
        val retention = targetRetention
        val dueMarker = dueMarkerDays(w, stabilityDays, retention, maxIntervalDays)
        if (dueMarker.isInfinite() || dueMarker.isNaN()) return null

        val currentRecall = recallAt(w, stabilityDays, elapsedDays)
        if (currentRecall.isInfinite() || currentRecall.isNaN()) return null

        // Negative when the card is already overdue.
        val futureDueMarker = dueMarker - elapsedDays
        // Three days past the due line, at least 14 and at most 730; e.g. due 20, elapsed 2 gives
        // 21, and an overdue card gives 14.
        val windowDays = ceil(maxOf(3.0 + futureDueMarker, MIN_WINDOW_DAYS))
            .coerceAtMost(MAX_WINDOW_DAYS)
            .toInt()
        // Rounds up so points start at or after now; e.g. elapsed 2.4 starts at day 3, shifted to
        // x 0.6.
        val startDay = ceil(elapsedDays).toInt()
        // Both ends are included, so this yields windowDays + 1 points.
        val points = points(w, stabilityDays, startDay, startDay + windowDays)
            .map { (t, r) -> (t - elapsedDays) to r }

        return RecallCurvePlacement(
            windowDays,
            currentRecall,
            futureDueMarker,
            points,
        )
    }
}
