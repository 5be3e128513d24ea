/*
 * Runs MainActivity under Robolectric against local stub services, saves a screenshot and prints
 * every text on the first screen. Property initializers run in declaration order, so the `app`
 * block starts the stub server, stores its addresses in the settings, registers the stub calendar
 * provider and grants calendar access before the compose rule is created and launches the
 * activity. The test then waits for the UI to settle, draws the window into a PNG and walks the
 * semantics tree level by level to collect its texts.
 */
package com.calneno

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.provider.CalendarContract
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.isRoot
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calneno.stubs.StubCalendarProvider
import com.calneno.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command's host (`mvn -B test -Pstart`): runs MainActivity under Robolectric with the
 * stand-ins of stubs/ started, saves target/start-screen.png and prints the texts on the first screen.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val server = StubServer()
    private val app = ApplicationProvider.getApplicationContext<CalneNoApp>().also { app ->
        val base = server.start()
        // runBlocking makes the settings write finish before the activity starts collecting
        // settings, so the first screen already sees the stub URLs.
        runBlocking { app.container.settingsRepository.update { it.copy(dictCatalogueUrl = "$base/dict/catalogue.json", updateServerUrl = base) } }
        // Registers the stub under the calendar authority, so calendar queries made through the
        // content resolver are answered by the stub.
        Robolectric.buildContentProvider(StubCalendarProvider::class.java).create(CalendarContract.AUTHORITY)
        // With READ_CALENDAR already granted, MainActivity's check leaves it out of its runtime
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR)
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        rule.waitForIdle()
        val view = rule.activity.window.decorView
        // The bitmap matches the decor view's laid-out size, which is known only after
        // waitForIdle.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val out = File("target/start-screen.png")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Breadth-first walk: each step maps a level to its children, and ifEmpty returns null at
        // the first childless level, which ends the sequence; the unmerged tree keeps each node's
        // texts separate.
        val texts = rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap { root ->
            generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
                .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }.toList()
        }
        println("CalneNo started (${app.packageName}); screenshot: ${out.absolutePath}")
        texts.forEach { println("  $it") }
        server.stop()
    }
}
