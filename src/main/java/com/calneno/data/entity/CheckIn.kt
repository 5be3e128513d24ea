package com.calneno.data.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * 一次打卡；同一天可有多行，数量相加。
 *
 * @property date ISO 日期 yyyy-MM-dd
 */
@Entity(tableName = "check_in", indices = [Index("habitId")])
data class CheckIn(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val habitId: Long,
    val date: String,
    val amount: Int = 1,
    val note: String = "",
    val at: Long = System.currentTimeMillis(),
)
