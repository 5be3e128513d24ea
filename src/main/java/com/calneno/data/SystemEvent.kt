package com.calneno.data

/** An event of the device calendar; [begin] and [end] are epoch ms. */
data class SystemEvent(
    val id: Long,
    val calendarId: Long,
    val title: String,
    val begin: Long,
    val end: Long,
    val allDay: Boolean,
)
