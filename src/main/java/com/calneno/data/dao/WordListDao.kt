/*
 * Room data access for the word_lists table: inserts and deletes lists, streams all lists newest
 * import first, sets a list's importedCount by id, finds one by sourceId, and can clear the table.
 */
package com.calneno.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.calneno.data.entity.WordList
import kotlinx.coroutines.flow.Flow

@Dao
interface WordListDao {
    /**
     * With IGNORE, a conflicting insert is skipped and returns -1 rather than a new row id.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(wordList: WordList): Long

    @Delete
    suspend fun delete(wordList: WordList)

    @Query("SELECT * FROM word_lists ORDER BY importedAt DESC")
    fun observeAll(): Flow<List<WordList>>

    @Query("UPDATE word_lists SET importedCount = :count WHERE id = :id")
    suspend fun updateImportedCount(id: Long, count: Int)

    /**
     * LIMIT 1 returns just one row even when several share a sourceId.
     */
    @Query("SELECT * FROM word_lists WHERE sourceId = :sourceId LIMIT 1")
    suspend fun getBySourceId(sourceId: String): WordList?

    @Query("DELETE FROM word_lists")
    suspend fun deleteAll()
}
