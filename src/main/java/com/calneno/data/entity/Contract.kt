package com.calneno.data.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 习惯契约：在 [targetDate] 前为习惯打卡 [goalCount] 天。
 *
 * @property startDate  立约日 ISO yyyy-MM-dd，从这天起的打卡计入进度
 * @property targetDate 目标日 ISO yyyy-MM-dd（含）
 * @property completedAt 达成仪式已展示的时刻（ms），null 表示尚未达成
 */
@Entity(tableName = "contract")
data class Contract(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "habit") val habitId: Long,
    val promiseText: String,
    val goalCount: Int,
    val startDate: String,
    @ColumnInfo(name = "target_date") val targetDate: String,
    val completedAt: Long? = null,
)
