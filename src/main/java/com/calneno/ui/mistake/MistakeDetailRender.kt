package com.calneno.ui.mistake

/**
 * What the detail screen should render for the current load state.
 */
sealed interface MistakeDetailRender
