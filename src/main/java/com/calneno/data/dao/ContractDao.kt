/*
 * Room access to the contract table: a live list ordered by target_date ascending, lookup by id,
 * single and bulk inserts that replace on key clashes, update, and deletes by id or of every row.
 */
package com.calneno.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.calneno.data.entity.Contract
import kotlinx.coroutines.flow.Flow

@Dao
interface ContractDao {
    @Query("SELECT * FROM contract ORDER BY target_date ASC")
    fun observeAll(): Flow<List<Contract>>

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM contract WHERE id = :id")
    suspend fun byId(id: Long): Contract?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(contract: Contract): Long

    @Update
    suspend fun update(contract: Contract)

    @Query("DELETE FROM contract WHERE id = :id")
    suspend fun deleteById(id: Long)

    @Query("DELETE FROM contract")
    suspend fun deleteAll()

    /**
     * Despite the name, this inserts, so any row not yet stored is added rather than skipped.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun updateAll(contracts: List<Contract>)
}
