/*
 * Seeds the app database with two words and four word reviews, opens the stats screen through the
 * activity's nav controller, and checks what the screen shows for that data. The checks cover the
 * heatmap levels read from cell content descriptions, the review total, the load-band forecast and
 * its card count, stability and half-life bins, and the forgetting curve's too-few-records text.
 * All rows are written inside runBlocking before navigating, so the screen's first load already
 * sees them.
 */
package com.calneno.stats

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calneno.CalneNoApp
import com.calneno.MainActivity
import com.calneno.data.entity.ReviewLog
import com.calneno.data.entity.Word
import com.calneno.ui.nav.StudyRoutes
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StatsJobsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Resolved through the application's container on each access, so it reaches the same database
     * the activity reads.
     */
    private val db get() = ApplicationProvider.getApplicationContext<CalneNoApp>().container.database

    private fun log(wordId: Long, ts: Long, rating: Int, gapDays: Double) = ReviewLog(
        cardKind = ReviewLog.KIND_WORD, cardId = wordId, ts = ts, rating = rating, elapsedDays = gapDays,
        scheduledDays = 1.0, state = 2, durationMs = 3_000, origin = "test", sessionId = "s", isMakeup = 0,
        logSchemaVer = ReviewLog.CURRENT_SCHEMA_VER,
    )

    @Test
    fun statsShowHeatmapLoadBandBinsAndDurabilityForTheTables() {
        val zone = ZoneId.systemDefault()
        val today = LocalDate.now(zone)
        // Timestamps sit at local noon so every review lands clearly inside its calendar day in
        // the system zone.
        val noon = { d: LocalDate -> d.atTime(12, 0).atZone(zone).toInstant().toEpochMilli() }
        val day = 86_400_000L
        runBlocking {
            val apple = db.wordDao().insert(Word(text = "apple", meaning = "苹果", nextReviewAt = noon(today) + day,
                lastReviewAt = noon(today), fsrsStability = 3.0, halfLifeDays = 2.0))
            db.wordDao().insert(Word(text = "pear", meaning = "梨", nextReviewAt = noon(today) + 5 * day,
                lastReviewAt = noon(today.minusDays(1)), fsrsStability = 10.0, halfLifeDays = 8.0))
            // Three reviews today, one minute apart, plus the one below from yesterday: daily
            // counts 3 and 1, total 4.
            listOf(0L, 60_000L, 120_000L).forEach { db.reviewLogDao().insert(log(apple, noon(today) + it, 3, 1.0)) }
            db.reviewLogDao().insert(log(apple, noon(today.minusDays(1)), 1, 2.0))
        }
        rule.runOnUiThread { rule.activity.navController.navigate(StudyRoutes.STATS) }
        // Polls up to five seconds until today's cell is rendered, since the stats load after
        // navigation.
        rule.waitUntil(5_000) { rule.onAllNodesWithContentDescription("$today 复习热度 4 级").fetchSemanticsNodes().isNotEmpty() }

        rule.onNodeWithContentDescription("${today.minusDays(1)} 复习热度 2 级").assertExists()
        // No review two days ago, so that cell is at level 0.
        rule.onNodeWithContentDescription("${today.minusDays(2)} 复习热度 0 级").assertExists()
        rule.onNodeWithText("累计复习 4 次，颜色越深当天复习越多。").assertExists()
        rule.onNodeWithContentDescription("未来 14 天复习负荷带", substring = true).assertExists()
        // Both seeded words carry a stability, so both count toward the forecast.
        rule.onNodeWithText("参与预测的卡片 2 张。").assertExists()
        // Stabilities 3 and 10 days fall in the 2-4 and 8-16 bins; half-lives 2 and 8 days.
        assertEquals(2, rule.onAllNodesWithText("1 张 · 50%").fetchSemanticsNodes().size)
        // Half-life buckets count words at or above each minimum: with half-lives 2 and 8, both
        // words reach the 1-day bucket (100%) and one reaches the 7-day bucket (50%).
        rule.onNodeWithText("2 个 · 100%").assertExists()
        rule.onNodeWithText("1 个 · 50%").assertExists()
        // Four review gaps are far too few for the curve; the rules test shows nine samples still
        // produce no points.
        rule.onNodeWithText("复习记录还太少").assertExists()
    }
}
