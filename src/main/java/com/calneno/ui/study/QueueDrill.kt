package com.calneno.ui.study

/** A confusable pair and its gap, measured in the final queue. */
data class QueueDrill(val aId: Long, val bId: Long, val gap: Int)
