/*
 * Room DAO for the books table: the Flow queries re-emit whenever the table changes, the suspend
 * queries read once, and insert returns the new row id.
 */
package com.calneno.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.calneno.data.entity.Book
import kotlinx.coroutines.flow.Flow

@Dao
interface BookDao {
    /** Newest book first. */
    @Query("SELECT * FROM books ORDER BY createdAt DESC, id DESC")
    fun observeAll(): Flow<List<Book>>

    @Query("SELECT * FROM books WHERE id = :id")
    fun observeById(id: Long): Flow<Book?>

    @Query("SELECT * FROM books WHERE id = :id")
    suspend fun getById(id: Long): Book?

    /** Null when no book has this title. */
    @Query("SELECT * FROM books WHERE title = :title LIMIT 1")
    suspend fun getByTitle(title: String): Book?

    @Insert
    suspend fun insert(book: Book): Long

    /**
     * Matches the row by primary key, so the Book passed in needs the id Room assigned.
     */
    @Update
    suspend fun update(book: Book)
}
