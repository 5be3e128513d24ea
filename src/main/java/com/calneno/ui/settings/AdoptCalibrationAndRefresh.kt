/*
 * Runs the calibrator's adopt step, then reloads the settings screen's calibration data.
 */
package com.calneno.ui.settings

import com.calneno.ui.optimize.CalibrateViewModel

internal suspend fun adoptCalibrationAndRefresh(calibrateVm: CalibrateViewModel, viewModel: SettingsViewModel) {
    calibrateVm.adopt()
    viewModel.refreshCalibrationData()
}
