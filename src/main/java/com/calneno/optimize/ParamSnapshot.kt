/*
 * Room entity storing one trained parameter set as a string, with its timestamp, term count, log
 * loss and engine version tag; ids autogenerate.
 */
package com.calneno.optimize

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * History entry for a trained FSRS parameter snapshot.
 */
@Entity(tableName = "param_snapshot")
data class ParamSnapshot(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val params: String,
    val ts: Long,
    val nTerms: Int,
    val logloss: Double,
    val engineVer: String
) {
    companion object {
        const val MAX_KEEP = 5
        const val ENGINE_VER = "v6.21"
    }
}
