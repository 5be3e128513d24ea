package com.calneno.data

/** A calendar account with its id, display name and color. */
data class CalendarAccount(val id: Long, val displayName: String, val color: Int)
