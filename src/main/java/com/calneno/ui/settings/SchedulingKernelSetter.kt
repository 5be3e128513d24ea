/*
 * A function object that passes each kernel name string unchanged to the view model.
 */
package com.calneno.ui.settings

internal class SchedulingKernelSetter(private val viewModel: SettingsViewModel) : (String) -> Unit {
    override fun invoke(kernel: String) {
        viewModel.setSchedulingKernel(kernel)
    }
}
