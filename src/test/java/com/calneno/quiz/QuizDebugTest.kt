package com.calneno.quiz

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calneno.CalneNoApp
import com.calneno.MainActivity
import com.calneno.data.entity.Question
import com.calneno.ui.study.StudyViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class QuizDebugTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun debug() {
        val db = ApplicationProvider.getApplicationContext<CalneNoApp>().container.database
        val id = runBlocking { db.questionDao().insert(Question(stem = "x", options = "[\"a\"]", answerIndex = 0, subject = "化学")) }
        println("DBG inserted $id")
        rule.onNodeWithText("刷题").performScrollTo().performClick()
        rule.waitForIdle()
        Thread.sleep(500)
        rule.waitForIdle()
        val vm = ViewModelProvider(rule.activity)[StudyViewModel::class.java]
        println("DBG route " + rule.activity.navController.currentDestination?.route)
        println("DBG vm " + vm.questions.value)
        println("DBG db " + runBlocking { db.questionDao().getAll() })
        println("DBG tree " + rule.onRoot().printToString())
    }
}
