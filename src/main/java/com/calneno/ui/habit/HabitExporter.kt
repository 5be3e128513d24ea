package com.calneno.ui.habit

import android.content.Context
import com.calneno.data.entity.CheckIn
import com.calneno.data.entity.Habit
import java.io.File
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** CSV export of the habits: one row per check-in; a habit without check-ins gets one row with empty date. */
object HabitExporter {
    private val HEADER = listOf("habit_id", "habit", "category", "start_date", "archived", "date", "amount", "note")

    fun writeCsv(context: Context, habits: List<Habit>, checkIns: List<CheckIn>): File {
        val dir = File(context.getExternalFilesDir(null) ?: context.filesDir, "exports").apply { mkdirs() }
        val stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"))
        val byHabit = checkIns.groupBy { it.habitId }
        val rows = habits.flatMap { h ->
            val start = Instant.ofEpochMilli(h.startDate).atZone(ZoneId.systemDefault()).toLocalDate()
            val base = listOf(h.id.toString(), h.name, h.category, start.toString(), h.archived.toString())
            byHabit[h.id]?.sortedBy { it.date }?.map { base + listOf(it.date, it.amount.toString(), it.note) }
                ?: listOf(base + listOf("", "", ""))
        }
        // The BOM lets spreadsheet apps read the Chinese text as UTF-8.
        return File(dir, "habits-$stamp.csv").apply {
            writeText("\uFEFF" + (listOf(HEADER) + rows).joinToString("\n", postfix = "\n") { row -> row.joinToString(",") { csvField(it) } })
        }
    }

    /** Quotes a field that holds a comma, quote or line break. */
    private fun csvField(value: String): String =
        if (value.any { it == ',' || it == '"' || it == '\n' || it == '\r' }) "\"" + value.replace("\"", "\"\"") + "\"" else value
}
