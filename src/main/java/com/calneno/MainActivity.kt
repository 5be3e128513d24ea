/*
 * Hosts the whole Compose UI: it builds every view model with one factory, requests missing
 * runtime permissions, and shows the nav host themed from the stored settings behind UpdateGate.
 * An image shared to the app, arriving through onCreate or onNewIntent, is copied into the cache,
 * stashed for the mistake capture and saved as pendingRoute. A LaunchedEffect keyed on that state
 * navigates once the NavHost exists and then clears the route. navController is assigned during
 * composition, so it can be read only after setContent has composed.
 */
package com.calneno

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import com.calneno.data.AppSettings
import com.calneno.ui.mistake.MistakeCaptureHandoff
import com.calneno.ui.nav.AppNavHost
import com.calneno.ui.nav.AppViewModels
import com.calneno.ui.nav.MistakeRoutes
import com.calneno.ui.onboarding.UpdateGate
import com.calneno.ui.theme.AppTheme
import java.io.File

class MainActivity : ComponentActivity() {
    lateinit var navController: NavHostController
        private set

    /**
     * Registered as a field because result launchers must be registered before the activity
     * starts; the result is ignored, and the UI runs whether or not the permissions are granted.
     */
    private val permissionRequest = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {}

    /** A route to open once the NavHost is up (an image shared to the app opens the capture). */
    private var pendingRoute by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A factory of this activity's own application (the shared default instance keeps the first one).
        val factory = ViewModelProvider.AndroidViewModelFactory(application)
        // Reading each delegate's value at once creates every view model in onCreate, and all of
        // them are bundled for AppNavHost.
        val vm = AppViewModels(
            study = viewModels<com.calneno.ui.study.StudyViewModel> { factory }.value,
            import = viewModels<com.calneno.ui.bulkimport.ImportViewModel> { factory }.value,
            dictStore = viewModels<com.calneno.ui.study.DictStoreViewModel> { factory }.value,
            book = viewModels<com.calneno.ui.book.BookViewModel> { factory }.value,
            habit = viewModels<com.calneno.ui.habit.HabitViewModel> { factory }.value,
            globalCalendar = viewModels<com.calneno.ui.habit.GlobalCalendarViewModel> { factory }.value,
            contracts = viewModels<com.calneno.ui.habit.ContractsViewModel> { factory }.value,
            mistake = viewModels<com.calneno.ui.mistake.MistakeViewModel> { factory }.value,
            settings = viewModels<com.calneno.ui.settings.SettingsViewModel> { factory }.value,
            stats = viewModels<com.calneno.ui.stats.StatsViewModel> { factory }.value,
        )
        val settingsFlow = (application as CalneNoApp).container.settingsRepository.settings
        // Called before setContent; because pendingRoute is Compose state, the LaunchedEffect
        // later picks up a route set here.
        handleShare(intent)
        // The device calendar (global calendar) and the review reminder's notifications.
        val runtime = listOfNotNull(Manifest.permission.READ_CALENDAR, Manifest.permission.POST_NOTIFICATIONS.takeIf { Build.VERSION.SDK_INT >= 33 })
            .filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        // Launches only when at least one permission is still ungranted, so a start with
        // everything granted shows no dialog; POST_NOTIFICATIONS is dropped by listOfNotNull below
        // API 33.
        if (runtime.isNotEmpty()) permissionRequest.launch(runtime.toTypedArray())
        setContent {
            // Default AppSettings until the repository's first emission arrives.
            val settings by settingsFlow.collectAsStateWithLifecycle(AppSettings())
            AppTheme(settings) {
                UpdateGate {
                    navController = rememberNavController()
                    AppNavHost(navController, vm)
                    // Keyed on the route: setting it to null restarts the effect, which then finds
                    // nothing to do.
                    LaunchedEffect(pendingRoute) {
                        pendingRoute?.let { navController.navigate(it); pendingRoute = null }
                    }
                }
            }
        }
    }

    /**
     * A share delivered to an already running instance takes the same path as one that arrives at
     * launch.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleShare(intent)
    }

    /** An image shared to the app is copied into the cache and handed to the mistake capture. */
    private fun handleShare(intent: Intent?) {
        // Only image MIME types pass; a null type also fails the `!= true` test.
        if (intent?.action != Intent.ACTION_SEND || intent.type?.startsWith("image/") != true) return
        @Suppress("DEPRECATION")
        val uri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM) ?: return
        // A millisecond timestamp in the name keeps successive shares from overwriting each other.
        val file = File(cacheDir, "shared-${System.currentTimeMillis()}.img")
        // When openInputStream returns null, nothing is stashed and no route is set.
        contentResolver.openInputStream(uri)?.use { input -> file.outputStream().use { input.copyTo(it) } } ?: return
        // A missing EXTRA_TEXT becomes an empty note.
        MistakeCaptureHandoff.stash(file, intent.getStringExtra(Intent.EXTRA_TEXT) ?: "")
        pendingRoute = MistakeRoutes.capture(true)
    }
}
