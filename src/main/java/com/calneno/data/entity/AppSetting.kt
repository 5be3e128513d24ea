/*
 * Room row storing one string value per unique key, stamped by default with millis at
 * construction.
 */
package com.calneno.data.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "app_setting")
data class AppSetting(
    @PrimaryKey val key: String,
    val value: String,
    val updatedAt: Long = System.currentTimeMillis()
)
