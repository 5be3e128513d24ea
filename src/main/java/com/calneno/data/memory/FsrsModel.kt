package com.calneno.data.memory

import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * FSRS 单元数学。
 *
 * 命名：
 *  - Stability（稳定性）的单位 = **天**
 *  - Retrievability（可提取率）∈ [0, 1]
 *  - elapsed_days = 自上次复习起经过天数
 */
object FsrsModel {
    /** 参数个数。*/
    const val NP: Int = 21

    /**
     * 默认权重（21 参数）。
     *
     * 索引语义：
     * - 0..3:  init stability per rating（Again/Hard/Good/Easy）
     * - 4..5:  initial difficulty
     * - 6:     难度随评分变化幅度
     * - 7:     难度向 D0(4) 均值回归的权重
     * - 8:     recall stability growth baseline
     * - 11:   forget stability baseline
     * - 12:   forget stability difficulty exponent
     * - 15:   Hard 复习 stability 惩罚系数
     * - 16:   Easy 复习 stability 加成
     * - 17:   short-term stability 时间常数
     * - 18:   short-term stability 评分偏移
     * - 19:   short-term stability 稳定度幂
     * - 20:   `decay` = -w[20]
     */
    val DEFAULT_PARAMS: DoubleArray = doubleArrayOf(
        0.2120, // [0]  init stab Again
        1.2931, // [1]  init stab Hard
        2.3065, // [2]  init stab Good
        8.2956, // [3]  init stab Easy
        6.4133, // [4]  init difficulty base
        0.8334, // [5]  init difficulty exp
        3.0194, // [6]  difficulty delta
        0.0010, // [7]  mean reversion weight
        1.8722, // [8]  recall stab growth base
        0.1666, // [9]  recall stab exp
        0.7960, // [10] recall stab retention exp
        1.4835, // [11] forget stab baseline
        0.0614, // [12] forget stab difficulty exp
        0.2629, // [13] forget stab stability pow
        1.6483, // [14] forget stability retention exp
        0.6014, // [15] Hard penalty multiplier
        1.8729, // [16] Easy bonus multiplier
        0.5425, // [17] short-term stab tc
        0.0912, // [18] short-term stab rating offset
        0.0658, // [19] short-term stab stab exp
        0.1542, // [20] decay = -w[20]
    )

    /** 稳定性上下界（天）。*/
    const val MIN_STABILITY_FLOOR: Double = 0.001
    /**
     * 36500 days is 100 years of 365 days.
     */
    const val MAX_STABILITY: Double = 36500.0

    /** 10 分钟（天），间隔上限的下界。*/
    const val TEN_MINUTES_IN_DAYS: Double = 10.0 / 1440.0

    /** maxIntervalDays 非有限时的回退上限。*/
    const val MAX_INTERVAL_FALLBACK: Double = 365.0

    /** 稳定性安全夹：null/非有限/≤0 → [MIN_STABILITY_FLOOR]；> [MAX_STABILITY] 截断。*/
    fun sanitizeStability(raw: Double?): Double {
        // NaN and negatives go to the floor so that later divisions by S and negative powers of S
        // stay finite.
        if (raw == null || !raw.isFinite() || raw <= 0.0) return MIN_STABILITY_FLOOR
        return raw.coerceAtMost(MAX_STABILITY)
    }

    /** `decay = -w[20]`（默认 ≈ -0.1542）。*/
    fun decay(w: DoubleArray): Double = -w[20]

    /** `factor = pow(0.9, 1/decay) - 1`，保证 R(t=S)=0.9。*/
    fun factor(w: DoubleArray): Double = 0.9.pow(1.0 / decay(w)) - 1.0

    /** `R(t,S) = (1 + factor * t / S) ^ decay`。*/
    fun recall(w: DoubleArray, stability: Double, elapsedDays: Double): Double {
        // With default weights, factor ≈ 0.980, so R(S, S) = 1.98^-0.1542 ≈ 0.9. R is 1 at
        // elapsedDays 0. S must be positive.
        return (1.0 + factor(w) * elapsedDays / stability).pow(decay(w))
    }

    /** `S0(g)`，评分 1..4。*/
    fun initStability(w: DoubleArray, g: Int): Double = w[(g - 1).coerceIn(0, 3)].coerceAtLeast(MIN_STABILITY_FLOOR)

    /** `D0(g) = w[4] - exp(w[5]*(g-1)) + 1`，clamp 到 [1,10]。*/
    fun initDifficulty(w: DoubleArray, g: Double): Double =
        (w[4] - exp(w[5] * (g - 1.0)) + 1.0).coerceIn(1.0, 10.0)

    /** `D0_raw(g) = w[4] - exp(w[5]*(g-1)) + 1`，未 clamp（用于均值回归）。*/
    fun initDifficultyRaw(w: DoubleArray, g: Double): Double = w[4] - exp(w[5] * (g - 1.0)) + 1.0

    /** `D' = clamp(w[7]*D0_raw(4) + (1-w[7])*(D + (10-D) * (-w[6]*(g-3)) / 9), 1, 10)`. */
    fun nextDifficulty(w: DoubleArray, d: Double, g: Double): Double {
        // Good (3) gives a delta of 0. Again gives +2·w[6], which raises difficulty. Easy gives a
        // negative delta.
        val delta = -w[6] * (g - 3.0)
        val dampedDifficulty = d + (10.0 - d) * delta / 9.0
        // This value is left unclamped, so the pull can go below 1. With defaults it is about
        // 7.413 - 12.185 ≈ -4.77.
        val reversionTarget = initDifficultyRaw(w, 4.0)
        return (w[7] * reversionTarget + (1.0 - w[7]) * dampedDifficulty).coerceIn(1.0, 10.0)
    }

    /**
     * `S' = S * (1 + exp(w[8]) * (11-D) * S^(-w[9]) * (exp((1-R)*w[10]) - 1) * hardPenalty * easyBonus)`。
     * hardPenalty = w[15] only when rating==2；easyBonus = w[16] only when rating==4。
     */
    fun recallStability(w: DoubleArray, s: Double, d: Double, rr: Double, rating: Int): Double {
        val hardPenalty = if (rating == 2) w[15] else 1.0
        val easyBonus = if (rating == 4) w[16] else 1.0
        // If D ≤ 10 and R ≤ 1, every term is non-negative, so S' never falls below S before the
        // clamps.
        val factor = exp(w[8]) * (11.0 - d) *
            s.pow(-w[9]) * (exp((1.0 - rr) * w[10]) - 1.0) *
            hardPenalty * easyBonus
        return (s * (1.0 + factor)).coerceAtMost(MAX_STABILITY).coerceAtLeast(MIN_STABILITY_FLOOR)
    }

    /**
     * `S' = min( w[11] * D^(-w[12]) * ((S+1)^w[13] - 1) * exp((1-R)*w[14]),
     *           S / exp(w[17]*w[18]) )`。
     */
    fun forgetStability(w: DoubleArray, s: Double, d: Double, rr: Double): Double {
        // Assumes D is in [1,10] as the difficulty functions produce; at D = 0 the power becomes
        // infinite.
        val baseline = w[11] * d.pow(-w[12]) * ((s + 1.0).pow(w[13]) - 1.0) * exp((1.0 - rr) * w[14])
        // With defaults exp(0.5425·0.0912) ≈ 1.05, so after a lapse S' stays at or below about
        // 0.952·S.
        val ceiling = s / exp(w[17] * w[18])
        return min(baseline, ceiling).coerceAtLeast(MIN_STABILITY_FLOOR)
    }

    /**
     * 短期稳定性。
     * `S' = S * exp(w[17]*(g-3+w[18])) * S^(-w[19])`；g≥2 时增长系数至少为 1.0。
     */
    @Suppress("MagicNumber")
    fun shortTermStability(w: DoubleArray, s: Double, g: Double): Double {
        val factor = exp(w[17] * (g - 3.0 + w[18])) * s.pow(-w[19])
        // For g ≥ 2, stability never shrinks. Again (g = 1) may shrink it. For example, g = 3 and
        // S = 1 give about 1.05.
        val finalFactor = if (g >= 2.0) max(factor, 1.0) else factor
        return (s * finalFactor).coerceAtLeast(MIN_STABILITY_FLOOR)
    }

    /**
     * 逆函数：`interval = S / factor * (r^(1/decay) - 1)`。
     *
     * @param target 目标可提取率；非有限时用 0.9，否则夹到 [0.5, 0.99]。
     * @param maxIntervalDays 上限（天）；非有限时用 [MAX_INTERVAL_FALLBACK]，至少 [TEN_MINUTES_IN_DAYS]。
     */
    fun nextIntervalDays(
        w: DoubleArray,
        s: Double,
        target: Double,
        maxIntervalDays: Double,
    ): Double {
        val r = if (!target.isFinite()) {
            0.9
        } else {
            target.coerceIn(0.5, 0.99)
        }
        // At r = 0.9, r^(1/decay) - 1 equals factor, so raw = s. For example, S = 10 gives 10
        // days.
        val raw = s / factor(w) * (r.pow(1.0 / decay(w)) - 1.0)
        val cap = if (!maxIntervalDays.isFinite()) {
            MAX_INTERVAL_FALLBACK
        } else {
            maxIntervalDays.coerceAtLeast(TEN_MINUTES_IN_DAYS)
        }
        // cap is at least ten minutes, so the range is never empty and coerceIn cannot throw.
        return raw.coerceIn(0.0, cap)
    }
}
