/*
 * Room entity for a passage taken from a book that doubles as a review card. Rows point at their
 * book through bookId with cascade delete, and indices on bookId and nextReviewAt serve the
 * per-book lists and the due query in ExcerptDao.
 */
package com.calneno.data.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * 书摘 — 一本书里摘下的一段文字，同时是一张复习卡。
 *
 * - stability：复习后内核给出的稳定性（天），未复习时为 null
 * - nextReviewAt：下次复习时刻（ms），新书摘默认为创建时刻，即立刻进入复习
 */
@Entity(
    tableName = "excerpts",
    foreignKeys = [
        ForeignKey(
            entity = Book::class,
            parentColumns = ["id"],
            childColumns = ["bookId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [Index("bookId"), Index("nextReviewAt")],
)
/**
 * createdAt and stability are stored under snake_case column names, which is why ExcerptDao
 * queries name created_at; the default nextReviewAt reads the createdAt argument, so an explicit
 * createdAt also moves the first due time.
 */
data class Excerpt(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val uuid: String = UUID.randomUUID().toString(),
    val syncStatus: Int = 0,
    val bookId: Long,
    val content: String,
    @ColumnInfo(name = "created_at")
    val createdAt: Long = System.currentTimeMillis(),
    @ColumnInfo(name = "stability")
    val stability: Double? = null,
    val reviewCount: Int = 0,
    val nextReviewAt: Long = createdAt,
)
