package com.calneno.data.repository

import com.calneno.data.AppDatabase
import com.calneno.data.entity.Question
import kotlinx.coroutines.flow.Flow

/** Questions: the quiz, the mock exam and the mistakes' redo context read them here. */
class QuestionRepository(database: AppDatabase) {
    private val dao = database.questionDao()

    val all: Flow<List<Question>> = dao.observeAll()

    suspend fun insert(question: Question): Long = dao.insert(question)

    suspend fun getById(qid: Long): Question? = dao.getById(qid)

    suspend fun getByIds(ids: List<Long>): List<Question> = dao.getByIds(ids)

    /** Questions sharing [tag]; a blank tag is no tag, so it has no mates. */
    suspend fun getByConceptTag(tag: String): List<Question> =
        if (tag.isBlank()) emptyList() else dao.getByConceptTag(tag)

    /** One subject's questions, or every question when [subject] is null. */
    suspend fun list(subject: String?): List<Question> =
        if (subject == null) dao.getAll() else dao.getBySubject(subject)
}
