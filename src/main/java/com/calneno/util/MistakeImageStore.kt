package com.calneno.util

import android.content.Context
import java.io.File
import java.util.UUID

/** The mistakes' managed images, kept under filesDir/[DIR] and named by relative path. */
object MistakeImageStore {
    private const val DIR = "mistake_images"

    /** Copies a captured photo into the store and returns its path relative to filesDir. */
    fun processCaptured(context: Context, source: File): String {
        val relative = "$DIR/${UUID.randomUUID()}.${source.extension.ifBlank { "jpg" }}"
        source.copyTo(File(context.filesDir, relative))
        return relative
    }

    /** The file behind a relative path from [processCaptured]. */
    fun file(context: Context, imagePath: String): File = File(context.filesDir, imagePath)

    /** Removes a stored image; a missing file is already gone. */
    fun delete(context: Context, imagePath: String) {
        file(context, imagePath).delete()
    }
}
