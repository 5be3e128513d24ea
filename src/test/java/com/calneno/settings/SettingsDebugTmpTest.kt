package com.calneno.settings

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calneno.CalneNoApp
import com.calneno.MainActivity
import com.calneno.data.repository.SettingsRepository
import com.calneno.optimize.SynthLog
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SettingsDebugTmpTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun probe() {
        val app = ApplicationProvider.getApplicationContext<CalneNoApp>()
        rule.onNodeWithText("设置").performScrollTo().performClick()
        rule.waitForIdle()
        for (label in listOf("交错练习", "语义交错", "答题前标信心", "允许补打卡", "减少动效")) {
            rule.onNodeWithTag("switch_$label").performScrollTo().performClick()
        }
        for (i in 0 until 5) {
            rule.waitForIdle(); Thread.sleep(300)
            val s = runBlocking { SettingsRepository(app.container.database.appSettingDao()).current() }
            println("PROBE $i $s")
        }
        runBlocking { SynthLog.seedForDebug(app.container.database.reviewLogDao()) }
        rule.runOnUiThread { rule.activity.navController.popBackStack() }
        rule.onNodeWithText("设置").performScrollTo().performClick()
        rule.waitForIdle()
        rule.onNodeWithText("重新校准").performScrollTo().performClick()
        for (i in 0 until 20) {
            rule.waitForIdle(); Thread.sleep(1000)
            val texts = rule.onAllNodesWithText("校准", substring = true).fetchSemanticsNodes().map { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() }
            println("PROBE C$i $texts")
        }
        println("PROBE TREE " + rule.onRoot().printToString())
    }
}
