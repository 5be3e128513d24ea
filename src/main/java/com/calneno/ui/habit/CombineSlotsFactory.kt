/*
 * Supplies combineInternal with an empty array sized to the flows array, one slot for each habit's
 * check-in stream.
 */
package com.calneno.ui.habit

import com.calneno.data.entity.CheckIn

import kotlinx.coroutines.flow.Flow

class CombineSlotsFactory(
    private val flows: Array<Flow<Pair<Long, List<CheckIn>>>>
) : () -> Array<Pair<Long, List<CheckIn>>?> {
    override fun invoke(): Array<Pair<Long, List<CheckIn>>?> = arrayOfNulls(flows.size)
}
