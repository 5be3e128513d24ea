package com.calneno.study

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calneno.CalneNoApp
import com.calneno.MainActivity
import com.calneno.ui.study.StudyViewModel
import kotlinx.coroutines.launch
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StudyDebugTmpTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun probe(tag: String) {
        val vm = ViewModelProvider(rule.activity)[StudyViewModel::class.java]
        var ran = false
        vm.viewModelScope.launch { ran = true }
        var saved = false
        vm.saveWord("w$tag", "m", "") { saved = true }
        val t0 = System.currentTimeMillis()
        try { rule.waitUntil(4_000) { saved } } catch (e: Throwable) {
            println("DBG $tag save timeout")
            println("DBG $tag dbwords=" + kotlinx.coroutines.runBlocking { ApplicationProvider.getApplicationContext<CalneNoApp>().container.database.wordDao().getAll().map { it.text } })
            println("DBG $tag mainQueueIdle=" + org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).isIdle + " next=" + org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).nextScheduledTaskTime + " now=" + android.os.SystemClock.uptimeMillis())
            org.robolectric.shadows.ShadowLooper.idleMainLooper()
            println("DBG $tag after idle saved=$saved")
            rule.waitUntil(6_000) { saved }
        }
        println("DBG $tag elapsed=${System.currentTimeMillis() - t0}")
        println("DBG $tag ran=$ran saved=$saved home=${vm.homeState.value} words=${vm.words.value.size} sched=${vm.scheduling.value}")
        println("DBG $tag app=${System.identityHashCode(ApplicationProvider.getApplicationContext<CalneNoApp>())} db=${System.identityHashCode(ApplicationProvider.getApplicationContext<CalneNoApp>().container.database)}")
    }

    @Test fun a() = probe("a")
    @Test fun b() = probe("b")
    @Test fun c() = probe("c")
}
