package com.calneno.data.memory

/**
 * The strictness level for a review — a single knob across the whole schedule.
 *
 * [AUTO] derives the target from distance to a registered exam. The named
 * levels *pin* the base target; exams still apply on top.
 */
enum class ReviewStrictness { AUTO, RELAXED, STANDARD, STRICT }
