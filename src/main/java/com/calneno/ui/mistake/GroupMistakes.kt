package com.calneno.ui.mistake

import com.calneno.data.entity.Mistake

/**
 * Filters [list] down to a single subject when [filter] is non-null, then groups
 * the remaining mistakes into [SubjectGroup]s.
 */
internal fun groupMistakes(
    list: List<Mistake>,
    filter: String?,
): List<SubjectGroup> {
    // A null filter keeps every subject; an unmatched filter yields an empty list.
    val filtered = if (filter != null) list.filter { it.subject == filter } else list
    // Subjects appear in first-seen order; items keep their input order.
    return filtered.groupBy { it.subject }.map { (subject, items) ->
        SubjectGroup(subject = subject, items = items)
    }
}
