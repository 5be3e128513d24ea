/*
 * Pairs a subject with an optional ratio; warn is recomputed from ratio on every read.
 */
package com.calneno.ui.stats

import com.calneno.data.memory.SprintSurge

/** 衝刺警示的狀態：學科與比值；[warn] 由 SprintSurge 判定。 */
data class SprintSurgeState(
    val subject: String,
    val ratio: Double? = null,
) {
    val warn: Boolean get() = SprintSurge.shouldWarn(ratio)
}
