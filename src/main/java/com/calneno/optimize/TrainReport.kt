/*
 * Holds the outcome of a training run: the fitted parameters as floats, first and last loss, item
 * and term counts, and elapsed milliseconds, with helpers to widen or validity-check parameters.
 */
package com.calneno.optimize

/**
 * Result of a parameter training run.
 */
data class TrainReport(
    val params: FloatArray,
    val lossFirst: Float,
    val lossLast: Float,
    val nItems: Int,
    val nTerms: Int,
    val ms: Long
) {
    fun paramsAsDoubles(): DoubleArray = DoubleArray(params.size) { params[it].toDouble() }

    fun hasNonFiniteParams(): Boolean = params.any { it.isInfinite() || it.isNaN() }

    /**
     * Equality compares the parameter arrays by content, because the default data-class equality
     * would compare array references.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TrainReport) return false
        return lossFirst == other.lossFirst &&
            lossLast == other.lossLast &&
            nItems == other.nItems &&
            nTerms == other.nTerms &&
            ms == other.ms &&
            params.contentEquals(other.params)
    }

    /**
     * The hash also uses the array contents, which keeps it consistent with equals.
     */
    override fun hashCode(): Int {
        var h = params.contentHashCode()
        h = h * 31 + lossFirst.hashCode()
        h = h * 31 + lossLast.hashCode()
        h = h * 31 + nItems
        h = h * 31 + nTerms
        return h * 31 + ms.hashCode()
    }
}
