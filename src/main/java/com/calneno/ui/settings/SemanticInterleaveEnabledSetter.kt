/*
 * A function object that passes each Boolean to the view model's semantic interleave setter.
 */
package com.calneno.ui.settings

internal class SemanticInterleaveEnabledSetter(private val viewModel: SettingsViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setSemanticInterleaveEnabled(enabled)
    }
}
