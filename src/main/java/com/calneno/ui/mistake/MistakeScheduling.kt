package com.calneno.ui.mistake

/** Section title for the schedule block. */
fun reviewScheduleTitle(): String = "复习排期"

/** Default note: the system picks when this comes back, the user may override. */
fun systemSchedulingNote(): String = "系统按遗忘曲线排期，你可以覆盖"

/** Label for the explicit override toggle. */
fun scheduleOverrideLabel(): String = "覆盖排期"

/** Read-only line showing the system-computed next review. */
fun nextReviewLine(formattedDue: String?): String =
    formattedDue?.let { "下次复习：$it" } ?: "还没排上复习时间，重做过一次后由系统安排"

/** Manual due-date choices when the user overrides the system schedule. */
fun manualOverrideOptions(): List<Pair<String, Int>> = listOf("明天" to 1, "三天后" to 3, "一周后" to 7)
