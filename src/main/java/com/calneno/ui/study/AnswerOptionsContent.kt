/*
 * Lets the user enter four answer-option texts and pick which one is correct, writing every edit
 * straight into MutableState holders supplied by the caller. Each text field reads and writes its
 * own option state. A row of four tiles maps a tap to an index from 0 to 3 in answerIndex. Because
 * the class only references the states, the caller owns them and sees each change at once. Reading
 * them here makes this content recompose when they change.
 */
package com.calneno.ui.study

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.calneno.ui.components.AppTextField
import com.calneno.ui.theme.AppColors
import com.calneno.ui.theme.AppTexts
import com.calneno.ui.theme.AppTheme

/**
 * The four option states and answerIndex are passed in, not created here. answerIndex is expected
 * to be 0..3 for A..D; any other value leaves no tile highlighted.
 */
internal class AnswerOptionsContent(
    private val optionA: MutableState<String>,
    private val optionB: MutableState<String>,
    private val optionC: MutableState<String>,
    private val optionD: MutableState<String>,
    private val texts: AppTexts,
    private val colors: AppColors,
    private val answerIndex: MutableState<Int>,
) {

    /**
     * As an operator invoke, an instance is called like a composable, content(). Its siblings are
     * emitted straight into the caller's layout, so the caller's container decides how they stack.
     */
    @Composable
    operator fun invoke() {
        // Reading optionA.value subscribes this content to that state, and each keystroke is
        // written back immediately.
        AppTextField(
            value = optionA.value,
            onValueChange = { optionA.value = it },
            placeholder = "输入选项内容",
            label = "选项 A",
        )
        Spacer(Modifier.height(AppTheme.space.md))
        AppTextField(
            value = optionB.value,
            onValueChange = { optionB.value = it },
            placeholder = "输入选项内容",
            label = "选项 B",
        )
        Spacer(Modifier.height(AppTheme.space.md))
        AppTextField(
            value = optionC.value,
            onValueChange = { optionC.value = it },
            placeholder = "输入选项内容",
            label = "选项 C",
        )
        Spacer(Modifier.height(AppTheme.space.md))
        AppTextField(
            value = optionD.value,
            onValueChange = { optionD.value = it },
            placeholder = "输入选项内容",
            label = "选项 D",
        )

        // A larger gap separates the text fields from the correct-answer picker below.
        Spacer(Modifier.height(AppTheme.space.lg))
        Text("正确答案", style = texts.caption)
        Spacer(Modifier.height(AppTheme.space.sm))
        // One radio-style tile per option letter; the tapped tile becomes the correct answer
        Row(
            modifier = Modifier.fillMaxWidth().selectableGroup(),
            horizontalArrangement = Arrangement.spacedBy(AppTheme.space.sm),
            verticalAlignment = Alignment.Top,
        ) {
            // The list position is the stored answer, so the letter order must match
            // optionA..optionD; tapping "C" stores 2.
            listOf("A", "B", "C", "D").forEachIndexed { index, label ->
                val selected = answerIndex.value == index
                // weight(1f) gives all four tiles equal widths. Clipping before background rounds
                // the fill, and the border reuses the same shape so they line up. selectable with
                // Role.RadioButton inside the selectableGroup row exposes single-choice semantics
                // to accessibility services.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .minimumInteractiveComponentSize()
                        .clip(RoundedCornerShape(AppTheme.radius.md))
                        .background(if (selected) colors.successSoft else colors.background)
                        .border(
                            width = 1.dp,
                            color = if (selected) colors.success else colors.divider,
                            shape = RoundedCornerShape(AppTheme.radius.md),
                        )
                        .selectable(
                            selected = selected,
                            onClick = { answerIndex.value = index },
                            role = Role.RadioButton,
                        )
                        .padding(vertical = AppTheme.space.sm),
                    contentAlignment = Alignment.Center,
                ) {
                    // The label's colour and weight switch together with the tile's fill and
                    // border, so a selected tile looks selected throughout.
                    Text(
                        label,
                        style = texts.aux.copy(
                            color = if (selected) colors.successInk else colors.primaryText,
                            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                        ),
                    )
                }
            }
        }
    }
}
