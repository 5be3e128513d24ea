/*
 * Room access to mock_session rows: list unfinished sessions newest first, and insert, update,
 * fetch or delete one by id.
 */
package com.calneno.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.calneno.data.entity.MockSession

@Dao
interface MockSessionDao {
    /** A session is "active" until it has a pass/fail goal set. */
    @Query("SELECT * FROM mock_session WHERE pass_fail_goal IS NULL ORDER BY started_at DESC")
    suspend fun getActive(): List<MockSession>

    /**
     * Returns null when no session has this id.
     */
    @Query("SELECT * FROM mock_session WHERE id = :id")
    suspend fun getById(id: Long): MockSession?

    @Insert
    suspend fun insert(session: MockSession): Long

    /**
     * Matches the stored row by primary key and writes nothing if none matches.
     */
    @Update
    suspend fun update(session: MockSession)

    @Query("DELETE FROM mock_session WHERE id = :id")
    suspend fun deleteById(id: Long)
}
