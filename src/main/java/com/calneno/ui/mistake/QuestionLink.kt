package com.calneno.ui.mistake

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

// The link a capture from a wrong quiz answer writes into the mistake's note.
private val QUESTION_LINK = Regex("""\[题目#(\d+)]""")

/** The id of the quiz question linked in [note], or null when there is none. */
fun linkedQuestionId(note: String): Long? = QUESTION_LINK.find(note)?.groupValues?.get(1)?.toLongOrNull()

/** [note] with a link to the question [questionId] appended on its own line. */
internal fun withQuestionLink(note: String, questionId: Long): String = "$note\n[题目#$questionId]".trim()

/** [note] as shown to the student, without the question link. */
internal fun noteText(note: String): String = note.replace(QUESTION_LINK, "").trim()

/** The redo context of question [qid], looked up once per collect. */
fun redoQuestionContextFlow(viewModel: MistakeViewModel, qid: Long): Flow<RedoQuestionContext> =
    flow { emitRedoQuestionContext(viewModel, qid, this) }
