/*
 * Forward-mode automatic differentiation over 21 parameters: each D21 carries a value and its
 * gradient, and arithmetic builds a new D21 through combine, applying the derivative rule at each
 * index. Inputs come from p, constants from k, and chaining operators gives the final result's
 * partial derivatives for all 21 parameters.
 */
package com.calneno.optimize

/**
 * 21 维前向自动微分的"对偶数"。
 *
 * 一次前向求值同时算出值 [v] 与 ∂v/∂wᵢ（i=0..20）。
 */
class D21(val v: Double, val g: DoubleArray) {

    /**
     * Each gradient must have exactly NP entries, because combine reads both operands at every
     * index below NP.
     */
    init {
        require(g.size == NP) { "梯度向量长度必须为 $NP，实际 ${g.size}" }
    }

    // ── 算符 ──────────────────────────────────────────────────────────────────
    fun add(o: D21)   = combine(v + o.v) { i -> g[i] + o.g[i] }
    fun sub(o: D21)  = combine(v - o.v) { i -> g[i] - o.g[i] }
    fun mul(o: D21)  = combine(v * o.v) { i -> g[i] * o.v + o.g[i] * v }          // 乘法法则
    operator fun div(o: D21)    = combine(v / o.v) { i -> (g[i] * o.v - o.g[i] * v) / (o.v * o.v) } // 除法法则

    // ── 与常量 ────────────────────────────────────────────────────────────────
    fun scale(c: Double) = combine(v * c) { i -> g[i] * c }
    fun shift(c: Double) = combine(v + c) { i -> g[i] }                                    // 加常量对导数不变
    fun neg()            = combine(-v)    { i -> -g[i] }

    // ── 初等函数（链式法则）────────────────────────────────────────────────────
    fun exp()  = combine(Math.exp(v)) { i -> g[i] * Math.exp(v) } // d(eᵍ)=eᵍ·dg
    /**
     * For v of zero or below, Math.log returns NaN or negative infinity, which then spreads into
     * the value and gradient.
     */
    fun ln()   = combine(Math.log(v)) { i -> g[i] / v }
    /** x^e，常量指数：exp(e·ln x)。 */
    fun powk(e: Double) = ln().scale(e).exp()
    /** x^y，变量指数 —— 链式：x^y = exp(y·ln x)，∂(x^y) = x^y·[y′·ln x + y·x′/x]。 */
    fun powv(e: D21) = e.mul(ln()).exp()
    /**
     * x 夹到 `[lo, hi]`。越界时返回常量（导数 0），否则原样复制。
     */
    fun clamp(lo: Double, hi: Double): D21 = when {
        // Example: v=5, lo=0, hi=3 gives constant 3 with zero gradient, so no slope is seen past a
        // bound; v equal to a bound stays variable.
        v < lo -> k(lo)
        v > hi -> k(hi)
        else       -> D21(v, g.copyOf())
    }

    /** 按下标 i 逐位生成梯度。 */
    private inline fun combine(newValue: Double, derive: (Int) -> Double): D21 =
        D21(newValue, DoubleArray(NP) { derive(it) })

    companion object {
        /** 梯度向量长度。 */
        const val NP = 21

        /** 常量：导数全 0。 */
        fun k(x: Double): D21 = D21(x, DoubleArray(NP))

        /** 第 [i] 个自变量：对自身导数为 1，其余为 0。 */
        fun p(i: Int, x: Double): D21 {
            // An index outside 0..20 throws IllegalArgumentException.
            require(i in 0 until NP) { "参数下标必须在 0..${NP - 1}，实际 $i" }
            // Example: p(2, 0.5) gives value 0.5 with gradient 1 at index 2 and 0 elsewhere.
            return D21(x, DoubleArray(NP).also { it[i] = 1.0 })
        }
    }
}
