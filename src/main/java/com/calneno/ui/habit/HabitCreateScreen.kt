/*
 * Collects a name, a category and a start date for a new habit, passes them to viewModel.create,
 * and then goes back at once. The start field is free text that is parsed as ISO yyyy-MM-dd on
 * each recomposition. A failed parse shows a warning and keeps Save disabled, and so does a blank
 * name.
 */
package com.calneno.ui.habit

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.calneno.ui.components.AppButton
import com.calneno.ui.components.PageHeader
import com.calneno.ui.components.AppPill
import com.calneno.ui.components.AppTextField
import com.calneno.ui.theme.AppTheme
import java.time.LocalDate

/** 新建习惯：名称、分类和开始日期。 */
@Composable
fun HabitCreateScreen(viewModel: HabitViewModel, onBack: () -> Unit) {
    val colors = AppTheme.colors
    val texts = AppTheme.texts
    var name by remember { mutableStateOf("") }
    // The first category is preselected, which requires habitCategories to be non-empty because
    // first() throws otherwise.
    var category by remember { mutableStateOf(habitCategories.first()) }
    var start by remember { mutableStateOf(LocalDate.now().toString()) }
    // Input without zero padding or in another order gives null, for example a month written as a
    // single digit. Surrounding spaces are trimmed first.
    val startDate = runCatching { LocalDate.parse(start.trim()) }.getOrNull()

    Column(
        Modifier.fillMaxSize().padding(horizontal = AppTheme.space.pageH),
        verticalArrangement = Arrangement.spacedBy(AppTheme.space.md),
    ) {
        PageHeader("新建习惯", onBack)
        AppTextField(name, { name = it }, label = "名称", placeholder = "例如：背 20 个单词")
        Text("分类", style = texts.aux)
        Row(horizontalArrangement = Arrangement.spacedBy(AppTheme.space.sm)) {
            // The chosen category is drawn in the solid accent colors, and tapping another pill
            // moves the choice.
            habitCategories.forEach { c ->
                AppPill(
                    container = if (c == category) colors.accent else colors.accentSoft,
                    ink = if (c == category) colors.onAccent else colors.accentInk,
                    label = c,
                    modifier = Modifier.clickable { category = c },
                )
            }
        }
        AppTextField(start, { start = it }, label = "开始日期", placeholder = "yyyy-MM-dd")
        // The warning appears only while the text fails to parse, which also disables Save.
        if (startDate == null) Text("日期格式应为 yyyy-MM-dd", style = texts.caption.copy(color = colors.warning))
        Spacer(Modifier.height(AppTheme.space.sm))
        AppButton(
            "保存",
            {
                // The assertion depends on the enabled condition. onBack runs as soon as create
                // returns.
                viewModel.create(name, category, startDate!!)
                onBack()
            },
            enabled = name.isNotBlank() && startDate != null,
        )
    }
}
