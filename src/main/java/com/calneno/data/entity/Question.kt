package com.calneno.data.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * 选择题 — 1 行 = 1 道题。
 *
 * - options：选项的 JSON 数组（由 parseOptions 读取）
 * - answerIndex：正确选项下标，0=A … 3=D
 * - conceptTag：知识点标签，空串表示无标签
 */
@Entity(tableName = "question", indices = [Index("subject"), Index("conceptTag")])
data class Question(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val stem: String,
    val options: String,
    val answerIndex: Int,
    val subject: String,
    val conceptTag: String = "",
    val createdAt: Long = System.currentTimeMillis(),
)
