/*
 * Holds one reliability bin's predicted and observed values with its count.
 */
package com.calneno.optimize

/** 回测单桶（供 [EvalMetrics] 使用）。 */
data class Bin(val pred: Float, val obs: Float, val n: Int) {
    /**
     * A count of zero or below means empty.
     */
    val isEmpty: Boolean get() = n <= 0
}
