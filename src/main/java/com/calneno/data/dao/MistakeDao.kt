/*
 * Room DAO for mistakes: lists are split by the mastered flag, the Flows re-emit on table changes,
 * and update and delete match rows by primary key.
 */
package com.calneno.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.calneno.data.entity.Mistake
import kotlinx.coroutines.flow.Flow

@Dao
interface MistakeDao {
    /** Unfinished or mastered mistakes, highest priority first, then newest first. */
    @Query("SELECT * FROM mistakes WHERE mastered = :mastered ORDER BY priority DESC, createdAt DESC")
    fun observeByMastered(mastered: Boolean): Flow<List<Mistake>>

    /**
     * Emits null after the row is deleted.
     */
    @Query("SELECT * FROM mistakes WHERE id = :id")
    fun observeById(id: Long): Flow<Mistake?>

    @Query("SELECT * FROM mistakes WHERE id = :id")
    suspend fun getById(id: Long): Mistake?

    @Insert
    suspend fun insert(mistake: Mistake): Long

    @Update
    suspend fun update(mistake: Mistake)

    /**
     * Deletes by id only; the other fields of the argument are ignored.
     */
    @Delete
    suspend fun delete(mistake: Mistake)
}
