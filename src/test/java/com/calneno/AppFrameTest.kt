/*
 * Launches MainActivity and walks the home screen. For each label it scrolls to the card, taps it
 * and checks the destination route. It then pops back and checks the home route again, so every
 * tap starts from home.
 */
package com.calneno

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AppFrameTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun homeReachesEveryArea() {
        val areas = listOf(
            "单词" to "study/words", "刷题" to "study/quiz", "模考" to "study/exam", "统计" to "study/stats",
            "词库商店" to "study/dict/store", "书架" to "book/shelf", "习惯" to "habit", "错题本" to "mistake",
            "设置" to "settings",
        )
        for ((label, route) in areas) {
            rule.onNodeWithText(label).performScrollTo().performClick()
            rule.waitForIdle()
            // The label is the assertion message, so a failure names the card whose route
            // differed.
            assertEquals(label, route, rule.activity.navController.currentDestination?.route)
            rule.runOnUiThread { rule.activity.navController.popBackStack() }
            rule.waitForIdle()
            assertEquals("study/home", rule.activity.navController.currentDestination?.route)
        }
    }
}
