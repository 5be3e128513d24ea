// Stand-in for the device's calendar provider (com.android.calendar), which doesn't exist here:
// serves its own calendars and events, kept in an in-memory SQLite database, through the platform
// CalendarContract URIs (Calendars.CONTENT_URI, Events.CONTENT_URI), with the selections,
// arguments and sort orders the caller gives.
package com.calneno.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events

class StubCalendarProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = object : SQLiteOpenHelper(context, null, null, 1) {
            override fun onCreate(db: SQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE calendars (${Calendars._ID} INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "${Calendars.ACCOUNT_NAME} TEXT, ${Calendars.CALENDAR_DISPLAY_NAME} TEXT, ${Calendars.CALENDAR_COLOR} INTEGER)"
                )
                db.execSQL(
                    "CREATE TABLE events (${Events._ID} INTEGER PRIMARY KEY AUTOINCREMENT, ${Events.CALENDAR_ID} INTEGER, " +
                        "${Events.TITLE} TEXT, ${Events.DTSTART} INTEGER, ${Events.DTEND} INTEGER, ${Events.ALL_DAY} INTEGER DEFAULT 0)"
                )
            }

            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
        }.writableDatabase
        return true
    }

    /** The table a URI names: its first path segment ("calendars" or "events"), plus an optional row id. */
    private fun table(uri: Uri): String = uri.pathSegments.firstOrNull()?.takeIf { it == "calendars" || it == "events" }
        ?: throw IllegalArgumentException("Unknown URI $uri")

    private fun idSelection(uri: Uri, selection: String?): String? =
        if (uri.pathSegments.size < 2) selection
        else "${Events._ID} = ${ContentUris.parseId(uri)}" + (selection?.let { " AND ($it)" } ?: "")

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor =
        db.query(table(uri), projection, idSelection(uri, selection), selectionArgs, null, null, sortOrder)

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(uri, db.insertOrThrow(table(uri), null, values))

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        db.update(table(uri), values, idSelection(uri, selection), selectionArgs)

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int =
        db.delete(table(uri), idSelection(uri, selection), selectionArgs)

    override fun getType(uri: Uri): String? = null
}
