package com.calneno.data.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 习惯。
 *
 * @property category  分类（见 ui.habit.habitCategories）
 * @property sortOrder 列表顺序，小的在前
 * @property pinnedAt  置顶时刻（ms），null 表示未置顶
 * @property startDate 开始日（当天 0 点的 epoch ms）
 */
@Entity(tableName = "habit")
data class Habit(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val category: String,
    val sortOrder: Int = 0,
    val pinnedAt: Long? = null,
    val archived: Boolean = false,
    val startDate: Long,
)
