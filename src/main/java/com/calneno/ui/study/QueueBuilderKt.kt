@file:JvmName("QueueBuilderKt")

package com.calneno.ui.study

/** Ids of the later-placed card of each drill pair found in [queue]. */
fun drillNoteIds(queue: List<QueueItem>, drills: List<QueueDrill>): Set<Long> {
    if (drills.isEmpty()) return emptySet()
    // If an id repeats, its first position is kept.
    val position = HashMap<Long, Int>(queue.size).also { map ->
        queue.forEachIndexed { i, item -> map.putIfAbsent(item.id, i) }
    }
    val out = HashSet<Long>()
    for (d in drills) {
        // A drill whose card is not in the queue contributes nothing.
        val ia = position[d.aId] ?: continue
        val ib = position[d.bId] ?: continue
        // Keep the LATER card of each pair.
        out.add(if (ia < ib) d.bId else d.aId)
    }
    return out
}
