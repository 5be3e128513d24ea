/*
 * Reads the device calendar through the Calendar provider on the IO dispatcher and publishes two
 * state flows: the calendars with their id, name and color, and one month's events grouped by day.
 * The screen calls hasPermission to decide whether to prompt, then calls load for each month it
 * shows. A load queries calendars and then events. It assigns both flows only after both queries
 * finish, so the screen does not see a partly read month.
 */
package com.calneno.ui.habit

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.provider.CalendarContract
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calneno.data.CalendarAccount
import com.calneno.data.SystemEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.ZoneOffset

/** The device calendar for the global calendar: its accounts and a month's events by day. */
class GlobalCalendarViewModel(application: Application) : AndroidViewModel(application) {
    private val _accounts = MutableStateFlow<List<CalendarAccount>>(emptyList())
    val accounts: StateFlow<List<CalendarAccount>> = _accounts

    private val _eventsByDate = MutableStateFlow<Map<LocalDate, List<SystemEvent>>>(emptyMap())
    val eventsByDate: StateFlow<Map<LocalDate, List<SystemEvent>>> = _eventsByDate

    /**
     * The permission is granted only when checkSelfPermission returns PERMISSION_GRANTED.
     */
    fun hasPermission(): Boolean =
        ContextCompat.checkSelfPermission(getApplication(), Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED

    /** Reads the calendars and the events starting in [month]; without the permission both stay empty. */
    fun load(month: YearMonth) = viewModelScope.launch(Dispatchers.IO) {
        // Without the permission both flows keep whatever they held before, which starts as empty.
        if (!hasPermission()) return@launch
        val resolver = getApplication<Application>().contentResolver
        val accounts = ArrayList<CalendarAccount>()
        // The projection order fixes the indices read below: 0 is the id, 1 the display name and 2
        // the color. A null name becomes "", and a null cursor leaves the list empty.
        resolver.query(
            CalendarContract.Calendars.CONTENT_URI,
            arrayOf(CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, CalendarContract.Calendars.CALENDAR_COLOR),
            null, null, null,
        )?.use { c ->
            while (c.moveToNext()) accounts += CalendarAccount(c.getLong(0), c.getString(1).orEmpty(), c.getInt(2))
        }
        val zone = ZoneId.systemDefault()
        // The range is half-open in the device zone, from the first day's local midnight up to,
        // but not including, the next month's first local midnight. The selection below matches
        // events whose DTSTART falls inside it.
        val from = month.atDay(1).atStartOfDay(zone).toInstant().toEpochMilli()
        val until = month.plusMonths(1).atDay(1).atStartOfDay(zone).toInstant().toEpochMilli()
        val events = ArrayList<SystemEvent>()
        resolver.query(
            CalendarContract.Events.CONTENT_URI,
            arrayOf(
                CalendarContract.Events._ID, CalendarContract.Events.CALENDAR_ID, CalendarContract.Events.TITLE,
                CalendarContract.Events.DTSTART, CalendarContract.Events.DTEND, CalendarContract.Events.ALL_DAY,
            ),
            "${CalendarContract.Events.DTSTART} >= ? AND ${CalendarContract.Events.DTSTART} < ?",
            arrayOf(from.toString(), until.toString()),
            "${CalendarContract.Events.DTSTART} ASC",
        )?.use { c ->
            while (c.moveToNext()) {
                // A null DTEND is replaced by begin, and ALL_DAY counts as all-day only when it
                // equals 1.
                val begin = c.getLong(3)
                events += SystemEvent(c.getLong(0), c.getLong(1), c.getString(2).orEmpty(), begin, if (c.isNull(4)) begin else c.getLong(4), c.getInt(5) == 1)
            }
        }
        // Both values are replaced rather than merged, so the events of the previously loaded
        // month drop out.
        _accounts.value = accounts
        // All-day events are stored at UTC midnight, timed ones in the device's zone.
        _eventsByDate.value = events.groupBy { e ->
            Instant.ofEpochMilli(e.begin).atZone(if (e.allDay) ZoneOffset.UTC else zone).toLocalDate()
        }
    }
}
