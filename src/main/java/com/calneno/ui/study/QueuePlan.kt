package com.calneno.ui.study

/**
 * What [QueueBuilder.build] returns: the final [queue], the number of buffers [pulled] from the
 * pool, the highest adjacent similarity ([maxAdjSim], null below two items), the confusable
 * [drills] and the [violations] (index i marks the pair i, i+1 still above tauHi).
 */
data class QueuePlan(
    val queue: List<QueueItem>,
    val pulled: Int,
    val maxAdjSim: Float?,
    val drills: List<QueueDrill>,
    val violations: List<Int>,
)
