/*
 * Room access to app_setting: a live stream of every row, plus bulk writes and a full wipe.
 */
package com.calneno.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.calneno.data.entity.AppSetting
import kotlinx.coroutines.flow.Flow

@Dao
interface AppSettingDao {
    @Query("SELECT * FROM app_setting")
    fun observeAll(): Flow<List<AppSetting>>

    /**
     * Each row whose key clashes with a stored row replaces that stored row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(rows: List<AppSetting>)

    @Query("DELETE FROM app_setting")
    suspend fun clearAll()
}
