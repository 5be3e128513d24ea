/*
 * Provides the paste step of bulk import: the user pastes many lines under a one-line format hint
 * for the chosen kind, then taps a button that has the import view model parse the text and moves
 * on to the preview. Nothing is written to the database here; parsing only replaces the view
 * model's state with a new plan.
 */
package com.calneno.ui.bulkimport

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import com.calneno.ui.components.AppButton
import com.calneno.ui.components.AppMultilineTextField
import com.calneno.ui.components.PageHeader
import com.calneno.ui.theme.AppTheme

/** 每种内容一行的写法，显示在输入框上方。 */
private fun formatHint(kind: ImportKind): String = when (kind) {
    ImportKind.WORD -> "每行一个：单词 空格 释义，词组用 Tab 分隔；例：abandon v. 放弃"
    ImportKind.QUESTION -> "每行一题：题干 | 选项A | 选项B | … | 答案字母；例：1+1=? | 1 | 2 | 3 | B"
    ImportKind.EXCERPT -> "每行一条：书名 | 摘句；例：论语 | 学而时习之"
    ImportKind.MISTAKE -> "每行一条：科目 | 题目；例：数学 | 二次函数求最值"
}

/**
 * 批量粘贴：一次贴多行，解析成计划后打开预览（不写库）。
 */
@Composable
fun BulkPasteScreen(
    viewModel: ImportViewModel,
    kind: ImportKind,
    onBack: () -> Unit,
    onParsed: () -> Unit,
) {
    val texts = AppTheme.texts
    // Keyed by kind, so another kind starts with an empty box, while the text survives
    // configuration changes.
    var text by rememberSaveable(kind) { mutableStateOf("") }

    Column(modifier = Modifier.fillMaxSize().padding(horizontal = AppTheme.space.pageH)) {
        Spacer(Modifier.height(AppTheme.space.sm))
        PageHeader("批量导入${kind.label}", onBack)
        Spacer(Modifier.height(AppTheme.space.md))
        Text(formatHint(kind), style = texts.caption)
        Spacer(Modifier.height(AppTheme.space.sm))
        // weight(1f) gives the field the column's leftover height, which keeps the button near the
        // bottom.
        AppMultilineTextField(
            value = text,
            onValueChange = { text = it },
            modifier = Modifier.fillMaxWidth().weight(1f),
            placeholder = "在这里粘贴，每行一条",
            minLines = 8,
        )
        Spacer(Modifier.height(AppTheme.space.md))
        // parse replaces the import state synchronously before onParsed navigates, so the preview
        // already sees the new plan; the button is off while the text is blank.
        AppButton(
            text = "解析并预览",
            onClick = {
                viewModel.parse(kind, text)
                onParsed()
            },
            enabled = text.isNotBlank(),
        )
        Spacer(Modifier.height(AppTheme.space.lg))
    }
}
