/*
 * Returns true only for a non-null file that exists on disk.
 */
package com.calneno.ui.mistake

import java.io.File

suspend fun capturedFileExists(captured: File?): Boolean {
    return captured != null && captured.exists()
}
