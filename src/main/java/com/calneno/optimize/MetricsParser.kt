package com.calneno.optimize

/**
 * Pure parser for the flat `out: FloatArray` buffers returned by the native calls.
 * No Android dependency, offline-testable.
 */
object MetricsParser {

    /** Number of calibration bins in an evaluate `out`. */
    const val BIN_COUNT = 10

    /** Length of an evaluate `out`: `2 + 3 * BIN_COUNT = 32`. */
    const val EVAL_OUT_LEN = 32

    /** Value given to both float fields of every bin when `out` is too short. */
    const val EMPTY_SENTINEL = -1f

    /**
     * Decode the flat metrics `out` into [EvalMetrics]: `out[0]` = log loss, `out[1]` = review
     * count, then `BIN_COUNT` triples starting at `out[2]`: average predicted, lowest retention,
     * review count.
     */
    fun parseEvaluate(out: FloatArray): EvalMetrics {
        // A short buffer yields NaN loss, sentinel bins and a zero count rather than null, unlike
        // parseTrain.
        if (out.size < EVAL_OUT_LEN) {
            val empty = List(BIN_COUNT) { Bin(EMPTY_SENTINEL, EMPTY_SENTINEL, 0) }
            return EvalMetrics(Float.NaN, empty, 0)
        }
        val bins = List(BIN_COUNT) { i ->
            val base = 2 + i * 3
            Bin(
                out[base],
                out[base + 1],
                out[base + 2].toInt(),
            )
        }
        return EvalMetrics(out[0], bins, out[1].toInt())
    }

    /** Length of a train `out` (`21 + 5 = 26`). */
    const val TRAIN_OUT_LEN = 26

    /**
     * Decode the flat train `out` into a [TrainReport]: the 21 params (`out[0..20]`), then
     * `out[21]`, `out[22]` as floats, `out[23]`, `out[24]` as ints and `out[25]` as a long.
     */
    fun parseTrain(out: FloatArray): TrainReport? {
        if (out.size < TRAIN_OUT_LEN) return null
        return TrainReport(
            out.copyOfRange(0, 21),
            out[21],
            out[22],
            out[23].toInt(),
            out[24].toInt(),
            out[25].toLong(),
        )
    }
}
