/*
 * Enumerates three card states, keeping learning and relearning separate from review.
 */
package com.calneno.data.memory

enum class CardState { LEARNING, REVIEW, RELEARNING }
