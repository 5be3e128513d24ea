/*
 * Optional confidence that ExcerptReview passes to the kernel review and the hypercorrection
 * retest delay.
 */
package com.calneno.data.memory

enum class Confidence { GUESS, FAIR, SURE }
