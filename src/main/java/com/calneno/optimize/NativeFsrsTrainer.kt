package com.calneno.optimize

/**
 * Trainer backed by the native FSRS lib.
 *
 * Returns null on any failure (native lib missing, empty input, undersized buffer, exception)
 * instead of crashing.
 */
class NativeFsrsTrainer : FsrsTrainer {

    override fun train(packed: Packed, init: DoubleArray, iters: Int): TrainReport? {
        if (!FsrsNative.isAvailable) return null
        if (packed.trainReviews.isEmpty() || packed.trainBounds.isEmpty()) return null
        // A non-positive iters falls back to 150; the second int is always 0.
        return call { FsrsNative.nativeTrain(packed.trainReviews, packed.trainBounds, init.asFloatArray(), intArrayOf(if (iters > 0) iters else FsrsTrainer.DEFAULT_ITERS, 0)) }
            ?.let { MetricsParser.parseTrain(it) }
    }

    override fun evaluate(packed: Packed, params: DoubleArray): EvalMetrics? {
        if (!FsrsNative.isAvailable) return null
        if (packed.valReviews.isEmpty() || packed.valBounds.isEmpty()) return null
        val out = call { FsrsNative.nativeEvaluate(packed.valReviews, packed.valBounds, params.asFloatArray()) } ?: return null
        // Checked here so a short buffer gives null instead of parseEvaluate's sentinel metrics.
        if (out.size < MetricsParser.EVAL_OUT_LEN) return null // undersized buffer — bail, do not crash
        return MetricsParser.parseEvaluate(out)
    }

    /** Any Throwable from the native call becomes null so the caller can bail gracefully. */
    private inline fun call(block: () -> FloatArray): FloatArray? =
        try {
            block()
        } catch (t: Throwable) {
            null
        }

    private fun DoubleArray.asFloatArray(): FloatArray = FloatArray(size) { this[it].toFloat() }
}
