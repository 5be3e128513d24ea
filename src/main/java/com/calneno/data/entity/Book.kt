package com.calneno.data.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * 书架上的一本书。id 0 lets Room assign the key on insert.
 */
@Entity(tableName = "books")
data class Book(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val uuid: String = UUID.randomUUID().toString(),
    val syncStatus: Int = 0,
    val title: String,
    val author: String = "",
    val createdAt: Long = System.currentTimeMillis(),
)
