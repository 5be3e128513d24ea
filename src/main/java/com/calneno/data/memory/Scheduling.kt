package com.calneno.data.memory

/**
 * The two dimensions a schedule is made of: which retention target applies,
 * and how far out an interval is allowed to stretch.
 */
data class Scheduling(val targetRecall: Double, val maxIntervalDays: Double)
