package com.calneno.ui.mistake

import android.app.Application
import com.calneno.util.MistakeImageStore
import java.io.File

/** Stores a captured photo as a managed mistake image and returns its relative path. */
internal fun processCapturedPhoto(
    viewModel: MistakeViewModel,
    captured: File,
): String {
    // Returns the store's relative path, not the captured file's own path.
    return MistakeImageStore.processCaptured(
        context = viewModel.getApplication<Application>(),
        source = captured,
    )
}
