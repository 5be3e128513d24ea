package com.calneno.data.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * 从词库商店导入过的一本词书。
 *
 * @property sourceId      目录里的书目 id（同一本书只记一行）
 * @property name          书名
 * @property importedAt    导入时刻（ms）
 * @property importedCount 实际写入的单词数
 */
@Entity(tableName = "word_lists", indices = [Index(value = ["sourceId"], unique = true)])
data class WordList(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val sourceId: String,
    val name: String,
    val importedAt: Long = System.currentTimeMillis(),
    val importedCount: Int = 0,
)
