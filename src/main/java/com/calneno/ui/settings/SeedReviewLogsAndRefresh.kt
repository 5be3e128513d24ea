package com.calneno.ui.settings

import android.content.Context
import com.calneno.CalneNoApp
import com.calneno.optimize.SynthLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun seedReviewLogsAndRefresh(context: Context, viewModel: SettingsViewModel) {
    // Throws ClassCastException unless the application class is CalneNoApp.
    val dao = (context.applicationContext as CalneNoApp).container.database.reviewLogDao()
    // Seeding writes to the database, so it runs off the main thread.
    withContext(Dispatchers.IO) { SynthLog.seedForDebug(dao) }
    // The refresh runs only after withContext returns, so it sees the seeded logs.
    viewModel.refreshCalibrationData()
}
