/*
 * Renders the mistake book screen from five state flows of MistakeViewModel: a title row with a
 * bulk-import action, a capture button, and then either an empty state or the filters and a
 * grouped list. The subject and mastery pills write straight into the view model's subjectFilter
 * and masteredOnly values. The list is read back from its groups flow, so how those two values
 * narrow the list is decided there. Each row shows mistakeLabel's text: the title, else the first
 * line of the note with the question link removed by noteText, else a fixed photo label.
 * Navigation is left to the callbacks passed in.
 */
package com.calneno.ui.mistake

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.calneno.data.entity.Mistake
import com.calneno.ui.components.AppButton
import com.calneno.ui.components.AppCard
import com.calneno.ui.components.AppPill
import com.calneno.ui.components.EmptyState
import com.calneno.ui.theme.AppTheme

/** 错题本：按科目分组的错题，可按科目筛选、在未掌握 / 已掌握之间切换；右上角「批量导入」错题。 */
@Composable
fun MistakeListScreen(
    viewModel: MistakeViewModel,
    onOpenDetail: (Long) -> Unit,
    onCapture: () -> Unit,
    onBulkImport: () -> Unit,
) {
    val colors = AppTheme.colors
    val texts = AppTheme.texts
    val space = AppTheme.space
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, and each
    // new value recomposes the screen.
    val groups by viewModel.groups.collectAsStateWithLifecycle()
    val subjects by viewModel.subjects.collectAsStateWithLifecycle()
    val hasItems by viewModel.hasItems.collectAsStateWithLifecycle()
    val filter by viewModel.subjectFilter.collectAsStateWithLifecycle()
    val masteredOnly by viewModel.masteredOnly.collectAsStateWithLifecycle()

    Column(Modifier.fillMaxSize().padding(horizontal = space.pageH)) {
        Spacer(Modifier.height(space.lg))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("错题本", style = texts.pageTitle)
            // The weighted spacer takes all the free width, which pushes the bulk-import button to
            // the right edge.
            Spacer(Modifier.weight(1f))
            TextButton(onClick = onBulkImport) {
                Text("批量导入", style = texts.aux.copy(color = colors.accentInk, fontWeight = FontWeight.Medium))
            }
        }
        Spacer(Modifier.height(space.md))
        AppButton(text = "拍错题", onClick = onCapture)
        Spacer(Modifier.height(space.md))
        // The empty state is shown only when hasItems is exactly false. return@Column ends the
        // Column's content there, so the filters and the list are not composed at all.
        if (hasItems == false) {
            EmptyState(title = "错题本还是空的", subtitle = "拍下做错的题，系统会按遗忘曲线安排你重做")
            return@Column
        }
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(space.sm)) {
            // 全部 is selected while the filter is null, and tapping it clears the filter. Each
            // subject pill is selected only when the filter equals that subject's string.
            ChoicePill("全部", filter == null) { viewModel.subjectFilter.value = null }
            subjects.forEach { s -> ChoicePill(s, filter == s) { viewModel.subjectFilter.value = s } }
        }
        Spacer(Modifier.height(space.sm))
        Row(horizontalArrangement = Arrangement.spacedBy(space.sm)) {
            // Both pills are driven by the one masteredOnly flag, so exactly one of them is
            // selected at any time.
            ChoicePill("未掌握", !masteredOnly) { viewModel.masteredOnly.value = false }
            ChoicePill("已掌握", masteredOnly) { viewModel.masteredOnly.value = true }
        }
        Spacer(Modifier.height(space.md))
        // The header keys are strings and the row keys are Long ids, so the two never clash.
        // Subjects must still be distinct, and each mistake id may appear in only one group,
        // because LazyColumn rejects duplicate keys.
        LazyColumn(verticalArrangement = Arrangement.spacedBy(space.sm)) {
            groups.forEach { group ->
                item(key = "subject:${group.subject}") {
                    // The header is the subject and its row count, e.g. 数学 · 3 for a group of
                    // three mistakes.
                    Text("${group.subject} · ${group.items.size}", style = texts.cardTitle, modifier = Modifier.padding(top = space.sm))
                }
                items(group.items, key = { it.id }) { m -> MistakeRow(m) { onOpenDetail(m.id) } }
            }
        }
    }
}

/**
 * Builds one clickable card. The label takes the remaining width and wraps to at most two lines. A
 * mistake whose kind is 1 also gets the warning-coloured 遮挡 pill at the end.
 */
@Composable
private fun MistakeRow(mistake: Mistake, onClick: () -> Unit) {
    val colors = AppTheme.colors
    AppCard(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(mistakeLabel(mistake), style = AppTheme.texts.body, maxLines = 2, modifier = Modifier.weight(1f))
            if (mistake.kind == 1) {
                Spacer(Modifier.width(AppTheme.space.sm))
                AppPill(container = colors.warningSoft, ink = colors.warningInk, label = "遮挡")
            }
        }
    }
}

/** The row text: the title, else the note's first line, else a photo label. */
internal fun mistakeLabel(mistake: Mistake): String =
    mistake.title.ifBlank { noteText(mistake.note).lineSequence().first() }.ifBlank { "图片错题" }
