package com.calneno.ui.study

import com.calneno.data.entity.MockSession
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// Android-free helpers for mock mode: phase encoding, deadline and countdown math, submission
// scoring and the JSON encodings of the persisted session columns.

internal fun encodePhase(phase: MockPhase): Int = when (phase) {
    // These numbers are what gets stored, so renumbering would change the phase read back from
    // rows already saved.
    MockPhase.SCHED -> MockSession.STATE_SCHED
    MockPhase.RUN -> MockSession.STATE_RUN
    MockPhase.PAUSED -> MockSession.STATE_PAUSED
    MockPhase.GRADING -> MockSession.STATE_GRADING
    MockPhase.DONE -> MockSession.STATE_DONE
}

// An unrecognized stored value falls back to SCHED rather than crashing.
internal fun decodePhase(raw: Int): MockPhase = when (raw) {
    MockSession.STATE_SCHED -> MockPhase.SCHED
    MockSession.STATE_RUN -> MockPhase.RUN
    MockSession.STATE_PAUSED -> MockPhase.PAUSED
    MockSession.STATE_GRADING -> MockPhase.GRADING
    MockSession.STATE_DONE -> MockPhase.DONE
    else -> MockPhase.SCHED
}

/**
 * True once a deadline exists and [nowTs] has reached it.
 */
internal fun isExpired(nowTs: Long, deadlineTs: Long?): Boolean =
    deadlineTs != null && nowTs >= deadlineTs

/**
 * Re-derives [deadlineTs] on resume: when the pause does not count toward the time limit, the deadline
 * is pushed forward by the elapsed pause duration; otherwise it is returned untouched. Returns a new
 * value and never mutates anything.
 */
internal fun deadlineAfterResume(
    nowTs: Long,
    pausedAt: Long,
    deadlineTs: Long?,
    pauseCountsTime: Boolean,
): Long? {
    // Without a time limit, resuming never creates one.
    if (deadlineTs == null) return null
    if (pauseCountsTime) return deadlineTs
    // A `pausedAt` later than `nowTs` counts as no pause, and the shifted deadline is never earlier
    // than `nowTs`.
    val pausedForMs = (nowTs - pausedAt).coerceAtLeast(0L)
    // E.g. deadline 10_000, paused at 3_000, resumed at 5_000 gives 12_000; if pausing had left
    // that below nowTs, the result would be nowTs.
    return (deadlineTs + pausedForMs).coerceAtLeast(nowTs)
}

/**
 * `max(0, deadlineTs - nowTs)`. Returns `null` when [deadlineTs] is absent (no time limit, so no
 * countdown).
 */
internal fun remainingMs(nowTs: Long, deadlineTs: Long?): Long? =
    deadlineTs?.let { (it - nowTs).coerceAtLeast(0L) }

/**
 * Converts [remainingMs] into a `MM:SS` label. Returns `null` for the no-limit case (see [remainingMs]).
 */
internal fun remainingLabel(nowTs: Long, deadlineTs: Long?): String? {
    val ms = remainingMs(nowTs, deadlineTs) ?: return null
    // Sub-second remainders are dropped, so 125_999 ms shows "02:05", and the minutes field grows
    // past two digits beyond 99 minutes.
    val totalSec = (ms / 1000L).toInt()
    return String.format("%02d:%02d", totalSec / 60, totalSec % 60)
}

/**
 * Uses the stored pause timestamp only when it lies in `1..nowTs`; a non-positive or future value
 * falls back to `nowTs` (zero elapsed) instead of producing a nonsense duration.
 */
internal fun pausedAnchorForRestore(rowPausedAt: Long?, nowTs: Long): Long =
    if (rowPausedAt != null && rowPausedAt in 1..nowTs) rowPausedAt else nowTs

// Remaining label of a paused session, computed as if it resumed at `nowTs`.
internal fun pausedRemainingLabel(
    nowTs: Long,
    pausedAtTs: Long?,
    deadlineTs: Long?,
    pauseCountsTime: Boolean,
): String? {
    // A missing or invalid stored pause time counts as zero pause, leaving the remaining time
    // unchanged.
    val anchor = pausedAnchorForRestore(pausedAtTs, nowTs)
    return remainingLabel(nowTs, deadlineAfterResume(nowTs, anchor, deadlineTs, pauseCountsTime))
}

/**
 * Scores a submitted exam from plain data.
 *
 * [selections] may be a proper subset of [questionIds]; the unanswered ids are returned as `toGrade`
 * and left out of the scored answers. A blank submit (no selections) still yields a valid outcome.
 */
internal fun submitOutcome(
    questionIds: List<Long>,
    selections: Map<Long, Int>,
    answerKey: Map<Long, Int>,
    answerCount: Int,
): MockSubmission {
    val machine = MockExamState(questionIds, answerCount, answerKey)
    selections.forEach { (id, selected) -> machine.answer(id, selected) }
    val all = machine.submit()
    // Keeps questionIds order; any id with a selection, whatever its value, is not put in toGrade.
    val toGrade = questionIds.filterNot { it in selections }
    // Drops whatever the machine returned for unanswered ids, so they are neither correct nor
    // wrong.
    val scoredAnswers = all.filterKeys { it !in toGrade }
    return MockSubmission(
        scoredAnswers,
        toGrade,
        scoredAnswers.values.count { it.correct },
        scoredAnswers.size,
        questionIds.size,
    )
}

/**
 * JSON-array encoding of the question ids.
 */
internal fun encodeQuestionIds(ids: List<Long>): String {
    val arr = JSONArray()
    ids.forEach { arr.put(it) }
    return arr.toString()
}

/**
 * Blank or malformed input yields the empty list; non-numeric entries are skipped.
 */
internal fun decodeQuestionIds(raw: String): List<Long> {
    if (raw.isBlank()) return emptyList()
    return try {
        val arr = JSONArray(raw)
        // The Number check comes first so numeric strings or other values are skipped rather than
        // coerced; a fractional number is truncated by getLong.
        buildList { for (i in 0 until arr.length()) if (arr.get(i) is Number) add(arr.getLong(i)) }
    } catch (e: JSONException) {
        // Thrown when the text is not a JSON array at all.
        emptyList()
    }
}

/** JSON-object encoding of the answers, keyed by the question id as a string. */
internal fun encodeAnswers(answers: Map<Long, Int>): String {
    val obj = JSONObject()
    answers.forEach { (id, selected) -> obj.put(id.toString(), selected) }
    return obj.toString()
}

/** Same contract as [decodeQuestionIds]; keys that aren't numbers and non-numeric values are skipped. */
internal fun decodeAnswers(raw: String): Map<Long, Int> {
    if (raw.isBlank()) return emptyMap()
    return try {
        val obj = JSONObject(raw)
        buildMap {
            val keys = obj.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                // JSON object keys are always strings, matching the id.toString() written by
                // encodeAnswers.
                val id = k.toLongOrNull() ?: continue
                if (obj.get(k) is Number) put(id, obj.getInt(k))
            }
        }
    } catch (e: JSONException) {
        emptyMap()
    }
}

/**
 * JSON summary of a submission. `auto` is `1` for an automatic submit and `0` for a manual one.
 */
internal fun encodeExamResult(out: MockSubmission, autoSubmitted: Boolean = false): String {
    val toGradeArr = JSONArray()
    out.toGrade.forEach { toGradeArr.put(it) }
    return JSONObject()
        .put("correct", out.correctCount)
        .put("total", out.total)
        .put("graded", out.answeredCount)
        .put("toGrade", toGradeArr)
        .put("auto", if (autoSubmitted) 1 else 0)
        .toString()
}
