/*
 * A function object that passes each toggle value to the view model's confidence setter.
 */
package com.calneno.ui.settings

internal class ConfidenceEnabledSetter(private val viewModel: SettingsViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setConfidenceEnabled(enabled)
    }
}
