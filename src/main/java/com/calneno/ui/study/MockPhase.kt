package com.calneno.ui.study

/**
 * Phases of a mock-exam session; persisted as an `Int` through [encodePhase]/[decodePhase].
 */
internal enum class MockPhase { SCHED, RUN, PAUSED, GRADING, DONE }
