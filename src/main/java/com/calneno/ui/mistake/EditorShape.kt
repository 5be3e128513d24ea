package com.calneno.ui.mistake

/** Shape of a new drawing drag. */
enum class EditorShape { RECT, ELLIPSE }
