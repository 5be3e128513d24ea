package com.calneno.data.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * 做题记录 — 每次作答一行。
 *
 * - confidence 可为空，默认 null。
 */
@Entity(
    tableName = "practice_record",
    foreignKeys = [
        ForeignKey(
            entity = Question::class,
            parentColumns = ["id"],
            childColumns = ["questionId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [Index("questionId"), Index("uuid", unique = true)],
)
/**
 * questionId must match an existing Question id, and deleting that question also deletes its
 * records. A second row that reuses a uuid violates the unique index.
 */
data class PracticeRecord(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val uuid: String,
    val syncStatus: Int = 0,
    val questionId: Long,
    val selected: Int,
    val correct: Boolean,
    val at: Long = System.currentTimeMillis(),
    val confidence: Int? = null,
)
