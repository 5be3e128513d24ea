package com.calneno.ui.mistake

import android.app.Application
import com.calneno.util.MistakeImageStore

/** Removes a managed image for a deleted mistake. */
internal fun deleteMistakeImage(
    viewModel: MistakeViewModel,
    imagePath: String,
) {
    // The store needs a Context, which the view model's application supplies.
    MistakeImageStore.delete(
        context = viewModel.getApplication<Application>(),
        imagePath = imagePath,
    )
}
