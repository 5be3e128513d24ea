// Stand-in for the device's on-board text recognizer (OCR), which can't run here: it returns the
// text carried by the picked image itself, i.e. the values of the PNG's tEXt chunks, one per line.
package com.calneno.stubs

import android.content.Context
import android.net.Uri
import java.io.DataInputStream
import java.io.EOFException

object DeviceTextRecognizer {
    private val PNG_SIGNATURE = byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10)

    /** The image's text; "" when it is no PNG or carries no text. */
    fun recognize(context: Context, uri: Uri): String {
        val input = context.contentResolver.openInputStream(uri) ?: return ""
        return DataInputStream(input.buffered()).use { data ->
            val signature = ByteArray(8)
            data.readFully(signature)
            if (!signature.contentEquals(PNG_SIGNATURE)) return ""
            val lines = ArrayList<String>()
            try {
                while (true) {
                    val length = data.readInt()
                    val type = ByteArray(4).also { data.readFully(it) }.decodeToString()
                    val body = ByteArray(length).also { data.readFully(it) }
                    data.readInt() // CRC
                    if (type == "IEND") break
                    // tEXt: keyword, NUL, Latin-1 text; UTF-8 is read here so Chinese meanings survive.
                    if (type == "tEXt") lines += body.decodeToString(body.indexOf(0) + 1, body.size)
                }
            } catch (_: EOFException) {
                // A truncated file keeps the text read so far.
            }
            lines.joinToString("\n")
        }
    }
}
