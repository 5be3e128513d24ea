/*
 * Creates the shared AppContainer at process start, registers the calibrate and reminder workers,
 * and hands WorkManager a default configuration for on-demand initialization.
 */
package com.calneno

import android.app.Application
import androidx.work.Configuration
import com.calneno.ui.optimize.CalibrateWorker
import com.calneno.ui.settings.ReminderWorker

class CalneNoApp : Application(), Configuration.Provider {
    lateinit var container: AppContainer
        private set

    /** WorkManager initializes on demand from this configuration. */
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        // Reading container before this line throws, because it is lateinit.
        container = AppContainer(this)
        CalibrateWorker.ensureRegistered(this)
        ReminderWorker.ensureRegistered(this)
    }
}
