package com.calneno.ui.mistake

import com.calneno.data.entity.Mistake

/**
 * The loaded mistake for the detail screen.
 *
 * [id] carries the id requested, so a result for a previous id is distinguishable
 * from the current one. [mistake] is null both while loading and when the id is gone.
 */
data class MistakeDetailState(
    val id: Long? = null,
    val mistake: Mistake? = null,
    /** True once a load completed -- distinguishes "still loading" from "nothing found". */
    val loaded: Boolean = false,
)
