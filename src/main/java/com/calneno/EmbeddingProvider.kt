package com.calneno

/** Turns a text into a sentence vector; null when no vector can be had (model missing or inference failed). */
interface EmbeddingProvider {
    fun embed(text: String): FloatArray?
}
