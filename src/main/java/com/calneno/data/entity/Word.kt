package com.calneno.data.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.calneno.data.memory.CardState
import com.calneno.data.memory.MemoryState

/**
 * 单词卡。
 *
 * - status：`NEW` / `LEARNING` / `MASTERED`
 * - nextReviewAt：下次复习时刻（ms），0 表示还没排期
 * - lastReviewAt：上次复习时刻，未复习过为 null
 * - halfLifeDays：半衰期内核的状态；fsrsStability / fsrsState：FSRS 内核的状态；difficulty（1..10）两个内核共用
 */
@Entity(tableName = "words", indices = [Index("nextReviewAt")])
data class Word(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val text: String,
    val meaning: String,
    val example: String? = null,
    val status: String = "NEW",
    val nextReviewAt: Long = 0L,
    val lastReviewAt: Long? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val totalReviews: Int = 0,
    val halfLifeDays: Double = MemoryState.NEW.halfLifeDays,
    val difficulty: Double = MemoryState.NEW.difficulty,
    val fsrsStability: Double? = null,
    val fsrsState: CardState = CardState.LEARNING,
)
