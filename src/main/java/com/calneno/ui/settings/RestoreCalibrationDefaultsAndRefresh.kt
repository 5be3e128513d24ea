/*
 * Restores the calibration defaults first, then refreshes the calibration data in the settings
 * view model.
 */
package com.calneno.ui.settings

import com.calneno.ui.optimize.CalibrateViewModel

internal suspend fun restoreCalibrationDefaultsAndRefresh(calibrateVm: CalibrateViewModel, viewModel: SettingsViewModel) {
    calibrateVm.restoreDefault()
    viewModel.refreshCalibrationData()
}
