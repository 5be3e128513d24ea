/*
 * Room DAO for book reviews: the Flow queries re-emit on table changes, and insert returns the new
 * row id.
 */
package com.calneno.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.calneno.data.entity.BookReview
import kotlinx.coroutines.flow.Flow

@Dao
interface BookReviewDao {
    /** A book's reviews, newest first. */
    @Query("SELECT * FROM book_reviews WHERE bookId = :bookId ORDER BY at DESC, id DESC")
    fun observeByBook(bookId: Long): Flow<List<BookReview>>

    /**
     * Emits null while no review has this id.
     */
    @Query("SELECT * FROM book_reviews WHERE id = :id")
    fun observeById(id: Long): Flow<BookReview?>

    @Query("SELECT * FROM book_reviews WHERE id = :id")
    suspend fun getById(id: Long): BookReview?

    @Insert
    suspend fun insert(review: BookReview): Long

    /**
     * Updates by primary key, so the review needs its stored id.
     */
    @Update
    suspend fun update(review: BookReview)
}
