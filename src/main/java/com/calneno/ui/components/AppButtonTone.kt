package com.calneno.ui.components

/**
 * The color intent of [AppButton]. [Default] uses the theme accent.
 */
public enum class AppButtonTone { Default, Success, Warning }
