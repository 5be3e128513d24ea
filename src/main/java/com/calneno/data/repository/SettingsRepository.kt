/*
 * Persists AppSettings as one key/value row per field. settings decodes the full row set into a
 * single AppSettings on every emission. update reads the current value, applies a change function
 * and writes every encoded field back under a mutex. Absent or unparsable values fall back to the
 * AppSettings defaults field by field, so partial tables still decode. The exam list is packed
 * into a JSON array string and the FSRS parameters into a comma-separated list.
 */
package com.calneno.data.repository

import com.calneno.data.AppSettings
import com.calneno.data.dao.AppSettingDao
import com.calneno.data.entity.AppSetting
import com.calneno.data.memory.ExamEntry
import com.calneno.data.memory.ReviewStrictness
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/** Reads and writes [AppSettings] as one app_setting row per field. */
class SettingsRepository(private val dao: AppSettingDao) {
    /**
     * Serialises update, so two concurrent read-modify-write cycles cannot interleave and drop one
     * change. It only orders calls made through this instance.
     */
    private val lock = Mutex()

    /**
     * If the DAO returns two rows with the same key, associate keeps the later one.
     */
    val settings: Flow<AppSettings> = dao.observeAll().map { rows -> decode(rows.associate { it.key to it.value }) }

    /**
     * Returns the first emission of settings, which is the table's content at that moment.
     */
    suspend fun current(): AppSettings = settings.first()

    suspend fun update(change: (AppSettings) -> AppSettings) = lock.withLock {
        // Every field is written, not only the changed ones, so after any update the table holds a
        // full set of keys.
        dao.upsertAll(encode(change(current())).map { (k, v) -> AppSetting(k, v) })
    }

    /**
     * Shorthand for an update that replaces only the stored calibration report.
     */
    suspend fun recordCalibrateReport(report: String) = update { it.copy(lastCalibrateReport = report) }

    /**
     * These keys must match the ones decode reads, including bestStreak stored under snakeBest.
     * Null FSRS params and a null report are written as empty strings, which decode turns back
     * into null.
     */
    private fun encode(s: AppSettings): Map<String, String> = mapOf(
        "reviewStrictness" to s.reviewStrictness.name,
        "schedulingKernel" to s.schedulingKernel,
        "fsrsActiveParams" to (s.fsrsActiveParams?.joinToString(",") ?: ""),
        "examList" to JSONArray(s.examList.map { e ->
            JSONObject().put("name", e.name).put("epochDay", e.epochDay).put("subjects", JSONArray(e.subjects))
                .put("rSprint", e.rSprint).put("windowDays", e.windowDays)
        }).toString(),
        "interleavingEnabled" to s.interleavingEnabled.toString(),
        "semanticInterleaveEnabled" to s.semanticInterleaveEnabled.toString(),
        "confidenceEnabled" to s.confidenceEnabled.toString(),
        "makeupAllowed" to s.makeupAllowed.toString(),
        "snakeBest" to s.bestStreak.toString(),
        "examPauseCountsTime" to s.examPauseCountsTime.toString(),
        "reduceMotion" to s.reduceMotion.toString(),
        "dailyWordGoal" to s.dailyWordGoal.toString(),
        "mockTimeLimitMin" to s.mockTimeLimitMin.toString(),
        "lastCalibrateReport" to (s.lastCalibrateReport ?: ""),
        "dictCatalogueUrl" to s.dictCatalogueUrl,
        "updateServerUrl" to s.updateServerUrl,
    )

    /**
     * bool accepts only exact "true" or "false" and int accepts any parsable integer; anything
     * else returns the default. For fsrsActiveParams, items that are not numbers are dropped, so
     * "1.0,x,2.0" decodes to two values.
     */
    private fun decode(m: Map<String, String>): AppSettings {
        val d = AppSettings()
        fun bool(k: String, def: Boolean) = m[k]?.toBooleanStrictOrNull() ?: def
        fun int(k: String, def: Int) = m[k]?.toIntOrNull() ?: def
        return AppSettings(
            reviewStrictness = m["reviewStrictness"]?.let { v -> ReviewStrictness.entries.firstOrNull { it.name == v } }
                ?: d.reviewStrictness,
            schedulingKernel = m["schedulingKernel"] ?: d.schedulingKernel,
            fsrsActiveParams = m["fsrsActiveParams"]?.takeIf { it.isNotBlank() }
                ?.split(",")?.mapNotNull { it.toDoubleOrNull() }?.toDoubleArray(),
            examList = m["examList"]?.let(::decodeExams) ?: d.examList,
            interleavingEnabled = bool("interleavingEnabled", d.interleavingEnabled),
            semanticInterleaveEnabled = bool("semanticInterleaveEnabled", d.semanticInterleaveEnabled),
            confidenceEnabled = bool("confidenceEnabled", d.confidenceEnabled),
            makeupAllowed = bool("makeupAllowed", d.makeupAllowed),
            bestStreak = int("snakeBest", d.bestStreak),
            examPauseCountsTime = bool("examPauseCountsTime", d.examPauseCountsTime),
            reduceMotion = bool("reduceMotion", d.reduceMotion),
            dailyWordGoal = int("dailyWordGoal", d.dailyWordGoal),
            mockTimeLimitMin = int("mockTimeLimitMin", d.mockTimeLimitMin),
            lastCalibrateReport = m["lastCalibrateReport"]?.takeIf { it.isNotEmpty() },
            dictCatalogueUrl = m["dictCatalogueUrl"] ?: d.dictCatalogueUrl,
            updateServerUrl = m["updateServerUrl"] ?: d.updateServerUrl,
        )
    }

    /**
     * A malformed array, or a missing name or epochDay in any entry, makes the whole list empty
     * rather than partial. An absent examList key instead gives the default list.
     */
    private fun decodeExams(json: String): List<ExamEntry> = runCatching {
        val arr = JSONArray(json)
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // subjects, rSprint and windowDays are optional; absent ones become an empty list or
            // the ExamEntry defaults.
            val subjects = o.optJSONArray("subjects") ?: JSONArray()
            ExamEntry(
                name = o.getString("name"),
                epochDay = o.getLong("epochDay"),
                subjects = (0 until subjects.length()).map { subjects.getString(it) },
                rSprint = o.optDouble("rSprint", ExamEntry.DEFAULT_R_SPRINT),
                windowDays = o.optInt("windowDays", ExamEntry.DEFAULT_WINDOW_DAYS),
            )
        }
    }.getOrDefault(emptyList())
}
