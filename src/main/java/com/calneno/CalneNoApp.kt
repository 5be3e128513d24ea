package com.calneno

import android.app.Application
import com.calneno.ui.optimize.CalibrateWorker

class CalneNoApp : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
        CalibrateWorker.ensureRegistered(this)
    }
}
