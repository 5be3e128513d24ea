package com.calneno.data.memory

/**
 * The kernel's per-card scheduling state. [stability] and [hDays] are nullable;
 * [hDays] defaults to null.
 */
data class KernelState(
    val stability: Double?,
    val difficulty: Double,
    val cardState: CardState,
    val hDays: Double? = null,
)
