/*
 * Holds the one route string for the settings screen.
 */
package com.calneno.ui.nav

object SettingsRoutes {
    const val SETTINGS = "settings"
}
