package com.calneno.optimize

/**
 * History entry for a trained FSRS parameter snapshot.
 */
data class ParamSnapshot(
    val id: Long = 0,
    val params: String,
    val ts: Long,
    val nTerms: Int,
    val logloss: Double,
    val engineVer: String
) {
    companion object {
        const val MAX_KEEP = 5
        /**
         * Engine version string that can be recorded in a snapshot's engineVer.
         */
        const val ENGINE_VER = "v6.21"
    }
}
