package com.calneno.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.calneno.optimize.ParamSnapshot

@Dao
interface ParamSnapshotDao {
    /** All stored snapshots, oldest first (ordered by rowid). */
    @Query("SELECT * FROM param_snapshot ORDER BY id ASC")
    suspend fun getAll(): List<ParamSnapshot>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(snapshot: ParamSnapshot): Long

    /**
     * Keep only the [keep] most recently inserted rows; delete the rest.
     *
     * Ordering uses `id` (rowid), which is the insertion order.
     */
    @Query(
        "DELETE FROM param_snapshot WHERE id NOT IN " +
            "(SELECT id FROM param_snapshot ORDER BY id DESC LIMIT :keep)",
    )
    /**
     * With keep = 3 and ids 1..5, rows 1 and 2 are deleted; keep = 0 empties the table, and a
     * negative keep deletes nothing because SQLite reads a negative LIMIT as unbounded.
     */
    suspend fun pruneToMostRecent(keep: Int)
}
