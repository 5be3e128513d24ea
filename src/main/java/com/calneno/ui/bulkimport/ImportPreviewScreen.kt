/*
 * Shows the preview step of a bulk import, rendering whatever parse plan and import state the view
 * model holds, and sends exclusion toggles and the final submit back to it. The screen reads
 * state, draws a header with three count tiles, and shows a lazy list of importable rows, rows
 * that need fixing, and any error or commit notice. Each row's checkbox or click calls
 * toggleExcluded with that row's source line, and the view model updates the exclusion set that
 * the next recomposition reads. The submit button only calls viewModel.submit with the caller's
 * onSubmit.
 */
package com.calneno.ui.bulkimport

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.calneno.ui.components.AppButton
import com.calneno.ui.components.AppCard
import com.calneno.ui.components.StatTile
import com.calneno.ui.theme.AppTheme
import com.calneno.util.importer.ImportItem

/**
 * 导入通用预览——单词/题库/名句/错题本共用。顶部返回 + 标题 + 三计数（可导入/待修正/已剔除）
 * + 逐条预览（点击切换选中）；点底部按钮才提交。`kindLabel` 拼入标题（"预览" + kindLabel）。
 */
@Composable
fun ImportPreviewScreen(
    viewModel: ImportViewModel,
    kindLabel: String,
    onBack: () -> Unit,
    onSubmit: () -> Unit,
) {
    // The lifecycle-aware collection stops reading state while the screen is below the started
    // state, so toggles made elsewhere only show up once it is visible again.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val colors = AppTheme.colors
    val texts = AppTheme.texts

    Column(modifier = Modifier.fillMaxSize().padding(horizontal = AppTheme.space.pageH)) {
        Spacer(Modifier.height(AppTheme.space.sm))

        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", tint = colors.accentInk)
            }
            Spacer(Modifier.width(AppTheme.space.xs))
            Text("预览$kindLabel", style = texts.pageTitle)
        }

        Spacer(Modifier.height(AppTheme.space.md))

        val plan = state.plan
        // With no plan yet, only the back row and title are drawn: no tiles, no list and no submit
        // button.
        if (plan != null) {
            // 三个等分 StatTile——可导入 / 待修正 / 已剔除（height=Max + weight 取最高）
            Row(
                modifier = Modifier.height(IntrinsicSize.Max),
                horizontalArrangement = Arrangement.spacedBy(AppTheme.space.sm),
                verticalAlignment = Alignment.Top,
            ) {
                StatTile(plan.items.size.toString(), "可导入", Modifier.weight(1f))
                StatTile(plan.rejected.size.toString(), "待修正", Modifier.weight(1f))
                // The excluded count is derived, not stored: with 10 items and 7 visible items the
                // tile shows 3.
                StatTile((plan.items.size - state.visibleItems.size).toString(), "已剔除", Modifier.weight(1f))
            }
            Spacer(Modifier.height(AppTheme.space.lg))

            val items = plan.items
            val rejected = plan.rejected
            // The weight lets the list take all the height left in the Column, so the button below
            // stays pinned at the bottom and the list scrolls.
            LazyColumn(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(AppTheme.space.sm),
            ) {
                item(key = "confirm_header") {
                    Text("确认要导入的内容", style = texts.caption, color = colors.secondaryText)
                }
                // Keys are built from sourceLine, so each item needs a distinct source line,
                // because a LazyColumn throws on duplicate keys. The "row_" and "rejected_"
                // prefixes let the same line number appear once in each list without a clash.
                items(items.size, key = { "row_${items[it].sourceLine}" }) { i ->
                    val item = items[i]
                    // Exclusion is looked up by source line, not by index, so it stays with the
                    // right row even if the item order changes.
                    val isExcluded = item.sourceLine in state.excluded
                    PreviewRow(
                        item = item,
                        excluded = isExcluded,
                        onToggle = { viewModel.toggleExcluded(item.sourceLine) },
                    )
                }
                if (rejected.isNotEmpty()) {
                    item(key = "rejected_header") {
                        Text("待修正（${rejected.size} 条）", style = texts.caption, color = colors.secondaryText)
                    }
                    items(rejected.size, key = { "rejected_${rejected[it].sourceLine}" }) { i ->
                        RejectedRow(rejected[i])
                    }
                }
                val error = state.error
                if (error != null) {
                    item(key = "error_line") {
                        Text(error, style = texts.caption, color = colors.warningInk)
                    }
                }
                // The commit notice depends only on the phase, so it can appear next to an error
                // line if both are set at once.
                if (state.phase == ImportPhase.COMMITTING) {
                    item(key = "committing") {
                        Text("正在写入本地…", style = texts.caption, color = colors.secondaryText)
                    }
                }
            }

            // The label counts visible items, and whether the button is enabled comes entirely
            // from state.canSubmit. Nothing here checks the count.
            AppButton(
                text = "导入 ${state.visibleItems.size} 条",
                onClick = { viewModel.submit(onSubmit) },
                enabled = state.canSubmit,
            )
            Spacer(Modifier.height(AppTheme.space.lg))
        }
    }
}

// 一条候选一行——整行可点击切换纳入/剔除（整行热区），Checkbox 反映当前状态，
// 已剔除的主文本划线、摘要过长省略（无法落地的行见底部待修正，不进此列表）
@Composable
private fun PreviewRow(item: ImportItem, excluded: Boolean, onToggle: () -> Unit) {
    val colors = AppTheme.colors
    val texts = AppTheme.texts
    AppCard(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onToggle),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The checkbox shows inclusion, so it is the inverse of excluded. Both the box and the
            // whole row call the same onToggle, so one tap flips the state once, whichever part is
            // hit.
            Checkbox(
                checked = !excluded,
                onCheckedChange = { onToggle() },
                colors = CheckboxDefaults.colors(checkedColor = colors.accentInk),
            )
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = summary(item),
                    style = texts.body.copy(
                        textDecoration = if (excluded) TextDecoration.LineThrough else TextDecoration.None,
                    ),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // The row shows the item's source line so the user can match it to the input.
                Text("第 ${item.sourceLine} 行", style = texts.caption)
            }
        }
    }
}

/**
 * The when covers every ImportItem subtype used here with no else branch. For questions, the
 * answer letter is 'A' plus answerIndex, so index 0 gives A and index 2 gives C.
 */
private fun summary(item: ImportItem): String = when (item) {
    is ImportItem.Word -> "${item.word}  ${item.meaning}"
    is ImportItem.Question -> "${item.stem}（${item.options.size} 选项 · 答案 ${('A' + item.answerIndex)}）"
    is ImportItem.Excerpt -> "${item.book}：${item.excerpt}"
    is ImportItem.Mistake -> "${item.subject} · ${item.title}"
}
