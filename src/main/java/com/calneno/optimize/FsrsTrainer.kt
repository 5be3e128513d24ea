/*
 * Trains weights from packed reviews and evaluates given weights; either call may return null.
 */
package com.calneno.optimize

/**
 * 训练方接口：训练参数并评估给定参数的指标。
 */
interface FsrsTrainer {
    fun train(packed: Packed, init: DoubleArray, iters: Int): TrainReport?
    fun evaluate(packed: Packed, params: DoubleArray): EvalMetrics?

    companion object { const val DEFAULT_ITERS = 150 }
}
