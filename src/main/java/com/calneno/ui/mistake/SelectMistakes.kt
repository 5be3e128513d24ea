package com.calneno.ui.mistake

import com.calneno.data.entity.Mistake

/** Chooses the requested mastered or unfinished mistake collection. */
internal fun selectMistakes(
    todo: List<Mistake>,
    done: List<Mistake>,
    masteredOnly: Boolean,
): List<Mistake> {
    // Returns the given list itself; false selects the unfinished list.
    return if (masteredOnly) done else todo
}
