/*
 * Room DAO for multiple-choice questions; the lists come oldest first, with id breaking ties
 * between equal createdAt values, and insert returns the new row id.
 */
package com.calneno.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.calneno.data.entity.Question
import kotlinx.coroutines.flow.Flow

@Dao
interface QuestionDao {
    @Insert
    suspend fun insert(question: Question): Long

    @Query("SELECT * FROM question WHERE id = :id")
    suspend fun getById(id: Long): Question?

    @Query("SELECT * FROM question WHERE id IN (:ids)")
    suspend fun getByIds(ids: List<Long>): List<Question>

    /**
     * An empty tag returns every untagged question, because untagged rows store "".
     */
    @Query("SELECT * FROM question WHERE conceptTag = :tag ORDER BY id")
    suspend fun getByConceptTag(tag: String): List<Question>

    /** Oldest first; the Flow emits again whenever question changes. */
    @Query("SELECT * FROM question ORDER BY createdAt, id")
    fun observeAll(): Flow<List<Question>>

    /**
     * Subject must match exactly; there is no prefix or case folding.
     */
    @Query("SELECT * FROM question WHERE subject = :subject ORDER BY createdAt, id")
    suspend fun getBySubject(subject: String): List<Question>

    /**
     * One-shot read with the same order as observeAll.
     */
    @Query("SELECT * FROM question ORDER BY createdAt, id")
    suspend fun getAll(): List<Question>
}
