/*
 * Drives the habit screens end to end inside MainActivity under Robolectric and Compose testing.
 * It covers creating and checking in a habit, making up past days, contracts and their completion
 * dialog, the focus screen, list organizing, the global calendar merged with device calendar
 * events, and CSV export. Fixtures are written straight into the Room database through addHabit.
 * Screens are reached by navigating the activity's NavController. Results are checked both as
 * on-screen text and as rows read back. Screen updates arrive asynchronously from database and
 * settings flows, so most steps poll with waitUntil or waitText instead of asserting right away.
 */
package com.calneno.habit

import android.Manifest
import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.Canvas
import android.provider.CalendarContract
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calneno.CalneNoApp
import com.calneno.MainActivity
import com.calneno.data.entity.CheckIn
import com.calneno.data.entity.Contract
import com.calneno.data.entity.Habit
import com.calneno.stubs.StubCalendarProvider
import com.calneno.ui.nav.HabitRoutes
import com.calneno.ui.theme.LightAppColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId

@RunWith(AndroidJUnit4::class)
class HabitsJobsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val app = ApplicationProvider.getApplicationContext<CalneNoApp>()
    private val db = app.container.database
    /**
     * Taken once, so every fixture date and expected string in a test refers to the same day.
     */
    private val today = LocalDate.now()

    private fun go(route: String) {
        // Navigation must run on the UI thread. waitForIdle lets the new destination compose
        // before the next node lookup.
        rule.runOnUiThread { rule.activity.navController.navigate(route) }
        rule.waitForIdle()
    }

    /**
     * Polls up to five seconds. With substring set, partial text also matches.
     */
    private fun waitText(text: String, substring: Boolean = false) =
        rule.waitUntil(5_000) { rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * The habit starts 60 days back at local midnight, so check-in days inside that span fall
     * after its start. days comes after parameters with defaults, so callers pass it by name with
     * the spread operator. Returns the new row id.
     */
    private fun addHabit(name: String, sortOrder: Int = 0, category: String = "学习", vararg days: LocalDate): Long = runBlocking {
        val id = db.habitDao().insert(
            Habit(name = name, category = category, sortOrder = sortOrder,
                startDate = today.minusDays(60).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli())
        )
        days.forEach { db.checkInDao().insert(CheckIn(habitId = id, date = it.toString())) }
        id
    }

    /**
     * Reads every check-in and filters in memory, returning the stored ISO date strings.
     */
    private fun checkInDays(habitId: Long) = runBlocking { db.checkInDao().getAll() }.filter { it.habitId == habitId }.map { it.date }

    @Test
    fun createHabitCheckInThenStreakCalendarAndFocus() {
        // The entry may sit below the fold, so it is scrolled into view before the click.
        rule.onNodeWithText("习惯").performScrollTo().performClick()
        waitText("新建习惯")
        rule.onNodeWithText("新建习惯").performClick()
        rule.waitForIdle()
        // The first editable field on the new-habit form is the name.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("晨跑")
        rule.onNodeWithText("运动").performClick()
        rule.onNodeWithText("保存").performClick()
        waitText("晨跑")
        val habit = runBlocking { db.habitDao().getAll() }.single()
        assertEquals("运动", habit.category)

        rule.onNodeWithText("打卡").performClick()
        waitText("今日已打卡 ×1")
        // After the single check-in, the summary reports a streak of 1, full compliance for the
        // week and a total of 1.
        rule.onNodeWithText("连续 1 天 · 本周 100% · 累计 1 天").assertExists()
        assertEquals(listOf(today.toString()), checkInDays(habit.id))

        rule.onNodeWithText("日历").performClick()
        waitText("${today.year}年${today.monthValue}月")
        rule.onNodeWithText("晨跑").assertExists()
        // The one-day count appears in exactly two places on the calendar screen.
        rule.onAllNodesWithText("1 天").fetchSemanticsNodes().let { assertEquals(2, it.size) }

        // Pops back to the list, where the focus entry for the habit is shown.
        rule.runOnUiThread { rule.activity.navController.popBackStack() }
        rule.waitForIdle()
        rule.onNodeWithText("专注").performClick()
        waitText("今日已打卡")
        // Confirms the click opened the focus destination by its route pattern.
        assertEquals(HabitRoutes.FOCUS, rule.activity.navController.currentDestination?.route)
        rule.onNodeWithText("晨跑").assertExists()
    }

    @Test
    fun makeUpPastDayOnlyWhileAllowedElseGuardBubble() {
        val pm = YearMonth.now().minusMonths(1)
        // The previous month has check-ins on days 1–9, 11–13 and 15, so days 10 and 14 are lone
        // misses: 13 rows in all.
        val id = addHabit("背单词", days = *((1..9) + listOf(11, 12, 13, 15)).map { pm.atDay(it) }.toTypedArray())
        go(HabitRoutes.calendar(id))
        waitText("背单词")
        rule.onNodeWithText("‹ 上月").performClick()
        waitText("${pm.year}年${pm.monthValue}月")

        // Tapping an unchecked past day opens its sheet with the make-up action while make-up is
        // allowed.
        rule.onNodeWithText("10").performClick()
        waitText("补打卡")
        rule.onNodeWithText("补卡").performClick()
        // Idles inside the poll so the view model's write can run, then looks for day 10 among the
        // stored dates.
        rule.waitUntil(5_000) { rule.waitForIdle(); pm.atDay(10).toString() in checkInDays(id) }

        // Turning make-up off through settings must reach the open screen through its settings
        // flow, which shows the closed notice.
        runBlocking { app.container.settingsRepository.update { it.copy(makeupAllowed = false) } }
        waitText("补卡已关闭，可在设置中开启")
        // Day 14 lies between checked days 13 and 15, so it shows as a guarded miss, and no
        // make-up action is offered now that make-up is off.
        rule.onNodeWithText("20").performClick()
        rule.onNodeWithText("14").performClick()
        waitText("未打卡（已用断签保护）")
        rule.onNodeWithText("补打卡").assertDoesNotExist()
        // The 13 seeded days plus the made-up day 10; nothing was added after make-up was turned
        // off.
        assertEquals(14, checkInDays(id).size)
    }

    @Test
    fun contractReachingGoalShowsRitualOnce() {
        val id = addHabit("冥想")
        go(HabitRoutes.CONTRACTS)
        waitText("冥想")
        rule.onNodeWithText("冥想").performClick()
        // Field 0 is the promise text and field 1 the goal count. The count is cleared before
        // typing so the goal is exactly 1.
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("每天静坐十分钟")
        fields[1].performTextClearance()
        fields[1].performTextInput("1")
        rule.onNodeWithText("立约").performClick()
        waitText("进度 0/1 次", substring = true)
        rule.onNodeWithText("契约达成").assertDoesNotExist()

        // The check-in goes through the repository, not the UI, so the dialog must appear from the
        // contract flow alone.
        runBlocking { app.container.habitRepository.checkIn(id, today) }
        waitText("契约达成")
        rule.onNodeWithText("进度 1/1 次").assertExists()
        rule.onNodeWithText("立约于 $today", substring = true).assertExists()
        rule.onNodeWithText("这是你达成的第 1 份契约").assertExists()
        // Accepting stores completedAt on the contract. The first value of observeAll gives the
        // current rows.
        rule.onNodeWithText("收下").performClick()
        rule.waitUntil(5_000) { rule.waitForIdle(); runBlocking { db.contractDao().observeAll().first() }.single().completedAt != null }
        // The dialog closes once the stored contract flows back to the screen.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("契约达成").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("已达成").assertExists()
    }

    /**
     * NATIVE graphics mode makes drawing into a Bitmap produce real pixels for the colour count
     * below.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun ritualConfettiFallsAsSmallPieces() {
        // Seeded with a check-in today and a goal of 1, so the contract is already reached when
        // the screen opens.
        val id = addHabit("冥想", days = *arrayOf(today))
        runBlocking {
            db.contractDao().insert(Contract(habitId = id, promiseText = "", goalCount = 1, startDate = today.toString(), targetDate = today.plusDays(7).toString()))
        }
        // With autoAdvance off, frames move only when the test advances the clock, which pins the
        // animation at a known time.
        rule.mainClock.autoAdvance = false
        go(HabitRoutes.CONTRACTS)
        // Advances one frame per poll until the dialog is composed, then half a second more into
        // the animation.
        rule.waitUntil(5_000) { rule.mainClock.advanceTimeByFrame(); rule.onAllNodesWithText("契约达成").fetchSemanticsNodes().isNotEmpty() }
        rule.mainClock.advanceTimeBy(500)
        // The latest dialog's decor view holds the dialog content, confetti included, and is drawn
        // into a bitmap.
        val view = ShadowDialog.getLatestDialog().window!!.decorView
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        val pixels = IntArray(shot.width * shot.height).also { shot.getPixels(it, 0, shot.width, 0, 0, shot.width, shot.height) }
        val pieceColors = setOf(LightAppColors.success.toArgb(), LightAppColors.warning.toArgb())
        // Counts pixels that exactly match either confetti colour. A share above 0 shows pieces
        // were drawn, and one under 10% shows they stay small.
        val share = pixels.count { it in pieceColors }.toDouble() / pixels.size
        assertTrue("confetti covers $share of the screen", share > 0.0 && share < 0.1)
    }

    @Test
    fun focusShowsNoHabitOnceTheLastOneIsGone() {
        val id = addHabit("晨跑")
        go(HabitRoutes.focus(id))
        waitText("晨跑")
        // Runs on Dispatchers.IO because Room refuses clearAllTables on the main thread. The open
        // focus screen must then react to its habit disappearing.
        runBlocking(Dispatchers.IO) { db.clearAllTables() }
        waitText("找不到这个习惯")
    }

    @Test
    fun organizeReordersPinsAndArchives() {
        // The sort orders start as 0, 1 and 2 for a, b and c.
        val a = addHabit("晨跑", 0)
        val b = addHabit("读书", 1)
        val c = addHabit("冥想", 2)
        go(HabitRoutes.ORGANIZE)
        waitText("冥想")
        // The first move-down button belongs to a. Moving it swaps a with b, so a gets 1 and, as
        // checked at the end, b gets 0.
        rule.onAllNodesWithText("下移")[0].performClick()
        rule.waitUntil(5_000) { rule.waitForIdle(); runBlocking { db.habitDao().getAll() }.first { it.id == a }.sortOrder == 1 }
        // The third archive button belongs to c, the last row.
        rule.onAllNodesWithText("归档")[2].performClick()
        rule.waitUntil(5_000) { rule.waitForIdle(); runBlocking { db.habitDao().getAll() }.first { it.id == c }.archived }
        waitText("已归档 · 学习")
        // After the swap the rows run b, a, c, so the second pin button pins a.
        rule.onAllNodesWithText("置顶")[1].performClick()
        rule.waitUntil(5_000) { rule.waitForIdle(); runBlocking { db.habitDao().getAll() }.first { it.id == a }.pinnedAt != null }

        // On the list the pinned habit comes before b despite its larger sort order, and the
        // archived habit is hidden.
        go(HabitRoutes.LIST)
        waitText("今日打卡")
        waitText("晨跑")
        // Brings the first habit row to the top, so the second one shows under it.
        rule.onNode(hasScrollAction()).performScrollToIndex(1)
        waitText("读书")
        // Reads a node's vertical position in the root so row order can be compared.
        fun top(name: String) = rule.onNodeWithText(name).fetchSemanticsNode().positionInRoot.y
        rule.waitUntil(5_000) { rule.waitForIdle(); top("晨跑") < top("读书") }
        rule.onNodeWithText("冥想").assertDoesNotExist()
        assertEquals(0, runBlocking { db.habitDao().getAll() }.first { it.id == b }.sortOrder)
    }

    @Test
    fun globalCalendarShowsCheckInAndDeviceEvent() {
        // Registers the stub under the calendar authority, so the app's calendar queries reach it.
        Robolectric.buildContentProvider(StubCalendarProvider::class.java).create(CalendarContract.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR)
        val resolver = app.contentResolver
        // The new calendar's id is the last path segment of the returned URI.
        val calendar = resolver.insert(CalendarContract.Calendars.CONTENT_URI, ContentValues().apply {
            put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "工作")
            put(CalendarContract.Calendars.CALENDAR_COLOR, 0xFF3366CC.toInt())
        })!!.lastPathSegment!!.toLong()
        // A one-hour event at 10:00 local time today, shown with its start time and calendar name.
        val begin = today.atTime(10, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        resolver.insert(CalendarContract.Events.CONTENT_URI, ContentValues().apply {
            put(CalendarContract.Events.CALENDAR_ID, calendar)
            put(CalendarContract.Events.TITLE, "组会")
            put(CalendarContract.Events.DTSTART, begin)
            put(CalendarContract.Events.DTEND, begin + 3_600_000L)
        })
        addHabit("跑步", days = *arrayOf(today))

        go(HabitRoutes.CALENDAR_GLOBAL)
        waitText("组会")
        waitText("✓ 跑步")
        rule.onNodeWithText("10:00 · 工作").assertExists()
    }

    @Test
    fun csvExportHoldsHabitsAndCheckIns() {
        val id = addHabit("读书", days = *arrayOf(today.minusDays(1)))
        // A check-in of amount 2 whose note contains a comma, which must be quoted in the CSV.
        runBlocking { app.container.habitRepository.checkIn(id, today, 2, "第一章, 序") }
        // A habit with no check-ins still appears in the export.
        addHabit("冥想", 1)
        go(HabitRoutes.LIST)
        rule.onNodeWithText("导出 CSV").performClick()
        waitText("已导出：", substring = true)
        // Reads the status text, which ends with the exported file path.
        val shown = rule.onAllNodes(hasText("已导出：", substring = true)).fetchSemanticsNodes().single()
            .config.getOrNull(SemanticsProperties.Text)!!.first().text
        // Strips the leading byte-order mark before splitting into lines.
        val lines = File(shown.removePrefix("已导出：")).readText().removePrefix("\uFEFF").trim().lines()
        assertEquals("habit_id,habit,category,start_date,archived,date,amount,note", lines[0])
        // There is one row per check-in. Yesterday's row has amount 1 and an empty note.
        assertTrue(lines[1].startsWith("$id,读书,学习,") && lines[1].endsWith(",${today.minusDays(1)},1,"))
        assertTrue(lines[2].endsWith(",$today,2,\"第一章, 序\""))
        // A habit without check-ins gets one row with empty date, amount and note.
        assertTrue(lines[3].contains(",冥想,学习,") && lines[3].endsWith(",,,"))
        // Header plus three rows: two check-ins of 读书 and the bare 冥想 row.
        assertEquals(4, lines.size)
    }
}
