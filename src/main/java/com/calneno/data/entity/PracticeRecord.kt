/*
 * Room entity for answer records, tied to Question rows by question_id, so deleting a question
 * also deletes its records. uuid has no default and a unique index, so no two rows can share one.
 */
package com.calneno.data.entity

import androidx.room.ColumnInfo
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
            childColumns = ["question_id"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [Index("question_id"), Index("uuid", unique = true)],
)
/**
 * at defaults to construction time in epoch milliseconds and is stored as practiced_at.
 */
data class PracticeRecord(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val uuid: String,
    val syncStatus: Int = 0,
    @ColumnInfo(name = "question_id") val questionId: Long,
    val selected: Int,
    val correct: Boolean,
    @ColumnInfo(name = "practiced_at") val at: Long = System.currentTimeMillis(),
    val confidence: Int? = null,
)
