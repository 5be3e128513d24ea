package com.calneno.ui.study

/** Similarity of two items by id, 0 (unrelated) to 1 (same); symmetric. */
fun interface Simularity {
    fun sim(a: Long, b: Long): Float
}
