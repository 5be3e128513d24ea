/*
 * Room row holding one rating and text for a bookId, where an id of 0 lets Room generate one and
 * syncStatus starts at 0.
 */
package com.calneno.data.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "book_reviews")
data class BookReview(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val uuid: String,
    val syncStatus: Int = 0,
    val bookId: Long,
    val rating: Int,
    val content: String,
    val at: Long = System.currentTimeMillis()
)
