package com.calneno.ui.settings

import android.app.Application
import android.text.format.Formatter

/**
 * Deepest non-blank message in the [Throwable.cause] chain, else the top-level message,
 * else the top-level class simple name.
 */
internal fun Throwable.rootMessage(): String {
    var best = message
    var cur: Throwable? = this
    while (cur != null) {
        // Deeper non-blank messages overwrite best; blank ones are skipped.
        cur.message?.takeIf { it.isNotBlank() }?.let { best = it }
        cur = cur.cause
    }
    // A blank top-level message survives if nothing non-blank is found.
    return best ?: javaClass.simpleName
}

/** Locale-aware human-readable byte size for settings rows. */
internal fun Application.humanSize(bytes: Long): String =
    Formatter.formatShortFileSize(this, bytes)
