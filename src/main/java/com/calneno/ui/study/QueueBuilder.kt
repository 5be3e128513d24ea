package com.calneno.ui.study

import java.util.TreeMap
import kotlin.math.abs

/**
 * Interleaved, similarity-paced review queue planner. Given the due items (ordered by
 * urgency), it returns an ordering in which near-duplicate cards are pushed apart; only
 * when no safe swap exists does it borrow a *buffer* from the pool. Nothing here is
 * dropped: every due item appears exactly once.
 *
 * ## Algorithm
 * 1. **Order.** Sort due by urgency desc, id asc (stable, total).
 * 2. **Repair.** Scan adjacent pairs; on every `sim > tauHi`, first try a `swapInWindow`
 *    (cheaper, no new card), and only if that fails borrow a BUFFER from the pool via
 *    `insertBuffer`; repeat up to [InterleavePolicy.maxRepairRounds] rounds.
 * 3. **Budget.** At most [PULL_CAP_PERCENT]% of `due.size` buffers are ever inserted;
 *    past the cap, conflicts stay in the queue and are reported as violations.
 * 4. **Drills.** For each confusable pair, either record the EXISTING gap (already in the
 *    band) or relocate `b` toward the band; one final repair round then re-checks the
 *    queue if anything moved.
 */
object QueueBuilder {

    /**
     * Builds the interleaved plan. [pool] is used ONLY for buffering; every [QueueItem.id]
     * in [due] is placed exactly once in the returned queue.
     */
    fun build(
        due: List<QueueItem>,
        sim: Simularity,
        pool: List<QueueItem>,
        confusable: Map<Long, List<Long>>,
        policy: InterleavePolicy,
    ): QueuePlan {
        // Ties on urgency fall back to ascending id, so equal inputs always give the same starting
        // order.
        val q = due.sortedWith(compareByDescending<QueueItem> { it.urgency }.thenBy { it.id }).toMutableList()
        val inQueue = q.mapTo(HashSet(q.size)) { it.id }

        // Integer division rounds down. For example, 25 due items allow 2 buffers, and fewer than
        // 10 due items allow none.
        val pullCap = (due.size * PULL_CAP_PERCENT) / 100
        val pulled = repairAdjacent(q, inQueue, pool, sim, policy, policy.maxRepairRounds, pullCap)

        val (drills, relocated) = applyDrills(q, confusable, sim, policy)
        // An empty pool and a cap of 0 limit this round to swaps, so no buffer is ever added after
        // drills are placed.
        if (relocated > 0) repairAdjacent(q, inQueue, emptyList(), sim, policy, rounds = 1, pullCap = 0)

        // gap is refreshed AFTER relocation; the pre-move measurement never reaches reporting.
        return report(q, pulled, stampGaps(q, drills), sim, policy)
    }

    /** `sim(a, b) > tauHi`. One predicate shared by the repair loops and report(). */
    private fun violates(a: QueueItem, b: QueueItem, sim: Simularity, params: InterleavePolicy): Boolean =
        sim.sim(a.id, b.id) > params.tauHi

    /**
     * Walks adjacent pairs, first trying the cheap swap, falling back to a buffer insert
     * only while under [pullCap]. A round counts as changed only when a pair was actually
     * fixed; an unchanged round ends the repair early. Returns the number of buffers pulled.
     */
    private fun repairAdjacent(
        q: MutableList<QueueItem>, inQueue: MutableSet<Long>, pool: List<QueueItem>,
        sim: Simularity, params: InterleavePolicy, rounds: Int, pullCap: Int,
    ): Int {
        var pulled = 0
        repeat(rounds) {
            var changed = false
            var i = 0
            // The bound is read again on each pass because inserted buffers grow q. On an empty
            // queue it is -1, so the loop never runs.
            while (i < q.size - 1) {
                if (violates(q[i], q[i + 1], sim, params)) {
                    // Because `||` short-circuits, a buffer is only sought after the swap has
                    // failed.
                    val inserted = swapInWindow(q, i, sim, params) ||
                        if (pulled < pullCap) insertBuffer(q, inQueue, pool, i, sim, params)
                                             .also { if (it) pulled++ }
                        else false
                    if (inserted) changed = true
                }
                i++
            }
            // A round that fixed nothing would fix nothing if repeated, so the remaining rounds
            // are skipped.
            if (!changed) return pulled
        }
        return pulled
    }

    /** Swaps the nearest card within the lookahead that is clear of `q[i]` into slot `i+1`. */
    private fun swapInWindow(q: MutableList<QueueItem>, i: Int, sim: Simularity, params: InterleavePolicy): Boolean {
        // Slot i+1 holds the clashing card, so candidates start one past it.
        val lo = i + 2
        // For example, with i=3 and lookahead=4 the candidates are 5..8, clipped to the last
        // index. When lo > hi the range is empty and no swap happens.
        val hi = minOf(i + 1 + params.lookahead, q.lastIndex)
        for (j in lo..hi) {
            if (sim.sim(q[i].id, q[j].id) < params.tauLo) {
                val tmp = q[i + 1]; q[i + 1] = q[j]; q[j] = tmp
                return true
            }
        }
        return false
    }

    /**
     * Pulls the first [pool] buffer not already queued and clear of BOTH `q[i]` and
     * `q[i+1]`, inserted at `i+1`. Checking only `q[i]` could create a new violation
     * between the buffer and `q[i+1]`.
     */
    private fun insertBuffer(
        q: MutableList<QueueItem>, inQueue: MutableSet<Long>, pool: List<QueueItem>,
        i: Int, sim: Simularity, params: InterleavePolicy,
    ): Boolean {
        // The first match in pool order wins, so the caller's pool order decides which buffer is
        // used.
        val cand = pool.firstOrNull { cand ->
            cand.id !in inQueue &&
                sim.sim(cand.id, q[i].id) < params.tauLo &&
                sim.sim(cand.id, q[i + 1].id) < params.tauLo
        } ?: return false
        q.add(i + 1, cand); inQueue.add(cand.id)
        return true
    }

    /**
     * Handles each confusable pair once (`a < b`). A pair whose gap is already in the
     * engagement band is recorded as is; otherwise, while the move budget lasts, `b` is
     * relocated toward the band and the pair is recorded with its new gap. Returns the
     * drills and the number of cards actually relocated.
     */
    private fun applyDrills(
        q: MutableList<QueueItem>, confusable: Map<Long, List<Long>>,
        sim: Simularity, params: InterleavePolicy,
    ): Pair<List<QueueDrill>, Int> {
        val drills = mutableListOf<QueueDrill>()
        var relocated = 0
        var moves = 0
        // Sorted iteration so the move budget is spent on the same pairs for the same inputs.
        for ((aId, partners) in confusable.toSortedMap()) {
            for (bId in partners.sorted()) {
                // A pair is handled only from the smaller id's list. A pair listed only under the
                // larger id is never drilled.
                if (bId <= aId) continue
                // Ids that are not in the queue, such as pool-only cards, get no drill.
                val ia = q.indexOfFirst { it.id == aId }.takeIf { it >= 0 } ?: continue
                val ib = q.indexOfFirst { it.id == bId }.takeIf { it >= 0 } ?: continue
                val gap = gapOf(ia, ib)
                // Both band ends are inclusive.
                if (gap in params.gapLo..params.gapHi) {
                    drills += QueueDrill(aId, bId, gap)
                } else if (moves++ < DRILL_MOVE_BUDGET) {
                    // Relocate `b` to sit `gapLo` after `a`.
                    val item = q.removeAt(ib)
                    // The budget counts attempts, including failed ones. The drill is recorded
                    // even when b went back to its old slot, so its gap can lie outside the band.
                    if (placeBeside(q, ia, ib, item, sim, params)) relocated++
                    drills += QueueDrill(aId, bId, gapOf(q, aId, bId))
                }
            }
        }
        return drills to relocated
    }

    /** Distance between two queue positions. */
    private fun gapOf(ia: Int, ib: Int): Int = abs(ia - ib)

    /** Distance between `a` and `b` in [q], by id lookup. Convenience over [gapOf]. */
    private fun gapOf(q: List<QueueItem>, a: Long, b: Long): Int {
        val ia = q.indexOfFirst { it.id == a }
        val ib = q.indexOfFirst { it.id == b }
        return gapOf(ia, ib)
    }

    /** Re-inserts `b` at a slot that brings `a` and `b` exactly `gapLo` apart, when
     *  that slot doesn't instead violate `b`'s new neighborhood; otherwise puts it back
     *  at [ib]. Returns true when it actually moved a card. */
    private fun placeBeside(
        q: MutableList<QueueItem>, ia: Int, ib: Int, moved: QueueItem,
        sim: Simularity, params: InterleavePolicy,
    ): Boolean {
        // Removing b shifts later cards left. For example, with ia=5 and ib=2, a now sits at 4.
        val aAfterRemoval = if (ib < ia) ia - 1 else ia
        // q.size is a valid slot because add() there appends. For example, with a at 4 and
        // gapLo=3, the slot is 7 and the gap becomes 3.
        val slot = (aAfterRemoval + params.gapLo).coerceIn(0, q.size)
        // This slot is b's original position, so it is restored and not counted as a move.
        if (slot == ib) { q.add(ib, moved); return false }
        // q[slot-1] and q[slot] become b's two neighbours once it is inserted at slot.
        val wouldClash =
            (slot > 0 && violates(moved, q[slot - 1], sim, params)) ||
            (slot < q.size && violates(moved, q[slot], sim, params))
        if (wouldClash) { q.add(ib, moved); return false }
        q.add(slot, moved)
        return true
    }

    /**
     * ONE measurement at the end, not one per move: later moves shift positions, so gaps
     * recorded earlier may be stale. Stamping here makes every drill's gap match the
     * final queue.
     */
    private fun stampGaps(q: List<QueueItem>, drills: List<QueueDrill>): List<QueueDrill> =
        drills.map { it.copy(gap = gapOf(q, it.aId, it.bId)) }

    /**
     * The confusable partners of each item in [items]: same non-blank subject AND
     * similarity within [InterleavePolicy.drillLo]..[InterleavePolicy.drillHi].
     *
     * Partners are ranked by descending similarity, ties broken by id, truncated to
     * [InterleavePolicy.topK], and returned in ascending id order. Items with no partner
     * in the band are left out; the map is sorted by item id.
     */
    fun confusablePairs(items: List<QueueItem>, sim: Simularity, policy: InterleavePolicy): Map<Long, List<Long>> {
        val scratch = HashMap<Long, MutableMap<Long, Float>>()  // sim kept only to rank partners
        for (a in items) {
            if (a.subject.isBlank()) continue
            // This creates an empty entry even when no partner matches; those entries are dropped
            // below.
            val partners = scratch.getOrPut(a.id) { HashMap() }
            for (b in items) {
                if (b.id == a.id || b.subject != a.subject) continue
                val s = sim.sim(a.id, b.id)
                // A blank-subject b never reaches here, because a's subject is non-blank and must
                // be equal.
                if (s in policy.drillLo..policy.drillHi) partners[b.id] = s
            }
        }
        val out = TreeMap<Long, List<Long>>()
        for ((a, sims) in scratch) {
            if (sims.isEmpty()) continue
            out[a] = sims.entries
                .sortedWith(compareByDescending<Map.Entry<Long, Float>> { it.value }.thenBy { it.key })
                .take(policy.topK).map { it.key }.sorted()
        }
        return out
    }

    /** Reports what the final order actually does: its highest adjacent similarity and remaining violations. */
    private fun report(
        q: MutableList<QueueItem>, pulled: Int, drills: List<QueueDrill>,
        sim: Simularity, params: InterleavePolicy,
    ): QueuePlan {
        // A single pass computes both maxAdjSim and the violation indices v.
        var maxAdjSim: Float? = null
        val v = ArrayList<Int>()
        // When q has fewer than two items the range is empty and maxAdjSim stays null.
        for (i in 0 until q.lastIndex) {
            val s = sim.sim(q[i].id, q[i + 1].id)
            maxAdjSim = if (maxAdjSim == null) s else maxOf(maxAdjSim, s)
            // Index i marks the pair (i, i+1).
            if (violates(q[i], q[i + 1], sim, params)) v.add(i)
        }
        return QueuePlan(q, pulled, maxAdjSim, drills, v)
    }

    /**
     * Ceiling on buffers, as a percentage of the due count: a buffer adds a card that was
     * not scheduled. Past it, a conflict stays in the queue and is reported as a violation.
     */
    private const val PULL_CAP_PERCENT = 10

    /**
     * Maximum number of relocation attempts per build. Once it is spent, pairs whose gap
     * lies outside the band are skipped and no drill is recorded for them.
     */
    private const val DRILL_MOVE_BUDGET = 32
}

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
