package com.calneno.optimize

/**
 * The flattened input a native train/evaluate call takes. Every review is packed to 4 floats
 * (rating, elapsed days, scheduled days, state); `bounds[i]` is the review index where item `i`
 * starts, with a final entry holding the total review count.
 *
 * Train and val each carry their own `reviews`/`bounds` buffers. [nTrainTerms]/[nValTerms] are
 * the review counts minus one per item.
 */
data class Packed(
    val trainReviews: FloatArray,
    val trainBounds: IntArray,
    val valReviews: FloatArray,
    val valBounds: IntArray,
    val nTrainTerms: Int,
    val nValTerms: Int,
)
