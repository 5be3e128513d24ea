package com.calneno.data.memory

/**
 * What the daily reminder should say: its kind, headline and body.
 */
data class ReminderDecision(val kind: AlertKind, val headline: String, val body: String)
