package com.calneno.ui.mistake

import com.calneno.data.entity.Mistake

/** Concatenates the unfinished and mastered lists into a single collection. */
internal fun combineAllMistakes(
    todo: List<Mistake>,
    done: List<Mistake>,
): List<Mistake> = todo + done
