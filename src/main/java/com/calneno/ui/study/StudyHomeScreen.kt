/*
 * Builds the start page from StudyViewModel.homeState. The page has two rows of three stat tiles,
 * a single line forecasting tomorrow's reviews, and one tappable card for each HOME_ENTRIES pair.
 * The state is collected with the lifecycle, so the page recomposes on every emission and pauses
 * collection while the screen is below started. Tapping a card passes its route string to
 * onNavigate, which leaves navigation to the caller. The whole column scrolls, so cards past the
 * bottom of the screen can still be reached.
 */
package com.calneno.ui.study

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.calneno.ui.components.AppCard
import com.calneno.ui.components.StatTile
import com.calneno.ui.nav.BookRoutes
import com.calneno.ui.nav.DictRoutes
import com.calneno.ui.nav.HabitRoutes
import com.calneno.ui.nav.MistakeRoutes
import com.calneno.ui.nav.SettingsRoutes
import com.calneno.ui.nav.StudyRoutes
import com.calneno.ui.theme.AppTheme

/** 首页入口：标签 → 路由（「录入」是单词库空页提示里说的逐条录入）。 */
private val HOME_ENTRIES = listOf(
    "单词" to StudyRoutes.WORDS,
    "录入" to StudyRoutes.WORD_CREATE,
    "刷题" to StudyRoutes.QUIZ,
    "模考" to StudyRoutes.MOCK_EXAM,
    "统计" to StudyRoutes.STATS,
    "词库商店" to DictRoutes.STORE,
    "书架" to BookRoutes.SHELF,
    "习惯" to HabitRoutes.LIST,
    "错题本" to MistakeRoutes.LIST,
    "设置" to SettingsRoutes.SETTINGS,
)

/**
 * 学习首页（起始页）：到期、总数、已掌握、学习中、连续天数与今日作答，明天的排期，以及各区的入口。
 */
@Composable
fun StudyHomeScreen(viewModel: StudyViewModel, onNavigate: (String) -> Unit) {
    val texts = AppTheme.texts
    val home by viewModel.homeState.collectAsStateWithLifecycle()

    Column(
        Modifier.fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = AppTheme.space.pageH),
    ) {
        Spacer(Modifier.height(AppTheme.space.lg))
        Text("今天", style = texts.largeTitle)
        Spacer(Modifier.height(AppTheme.space.md))
        // Each inner list is one row of (value, label) pairs, with every number turned into a
        // string first. Each tile takes weight 1f, so the three tiles share the row width equally.
        listOf(
            listOf("${home.dueCount}" to "待复习", "${home.totalCount}" to "总词数", "${home.masteredCount}" to "已掌握"),
            listOf("${home.inProgressCount}" to "学习中", "${home.studyStreak}" to "连续天数", "${home.todayAttempts}" to "今日作答"),
        ).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(AppTheme.space.sm)) {
                row.forEach { (value, label) -> StatTile(value = value, label = label, modifier = Modifier.weight(1f)) }
            }
            Spacer(Modifier.height(AppTheme.space.sm))
        }
        // tomorrowLine turns the forecast into text. With the default state it receives a
        // TomorrowLoad whose counts and percent are all zero.
        Text(tomorrowLine(home.tomorrowForecast), style = texts.aux)
        Spacer(Modifier.height(AppTheme.space.lg))
        // Cards appear in HOME_ENTRIES order, each followed by a small spacer. A new area needs
        // only a label and route pair added to that list.
        HOME_ENTRIES.forEach { (label, route) ->
            AppCard(Modifier.fillMaxWidth().clickable { onNavigate(route) }) {
                Text(label, style = texts.cardTitle)
            }
            Spacer(Modifier.height(AppTheme.space.sm))
        }
        // The larger bottom gap keeps the last card off the screen edge when the page is scrolled
        // to its end.
        Spacer(Modifier.height(AppTheme.space.xl))
    }
}
