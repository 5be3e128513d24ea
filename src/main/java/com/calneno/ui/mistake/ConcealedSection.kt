package com.calneno.ui.mistake

/** A region of the revealed page kept covered until the student asks to peek. */
enum class ConcealedSection {
    /**
     * Nothing is covered, so the whole revealed page shows.
     */
    NONE,
    /** The answer key. */
    ANSWER_KEY,
    /** The note. */
    NOTE,
}
