/*
 * Collects one four-option question in local form state and hands it to
 * StudyViewModel.createQuestion. Every field lives in rememberSaveable state, so half-typed input
 * survives recreation such as rotation. The four option holders go to AnswerOptionsContent, which
 * edits them along with the chosen answer index. Saving is allowed only once the required fields
 * are filled, and it calls onBack straight after createQuestion.
 */
package com.calneno.ui.study

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import com.calneno.ui.components.AppButton
import com.calneno.ui.components.AppCard
import com.calneno.ui.components.AppMultilineTextField
import com.calneno.ui.components.AppTextField
import com.calneno.ui.components.PageHeader
import com.calneno.ui.theme.AppTheme

/** 录入一道四选一的题：题干、科目、知识点（可空）、四个选项与正确答案。 */
@Composable
fun QuestionCreateScreen(
    viewModel: StudyViewModel,
    onBack: () -> Unit,
) {
    val colors = AppTheme.colors
    val texts = AppTheme.texts

    // rememberSaveable keeps each string in saved instance state, so it outlives configuration
    // changes and process recreation but not leaving the screen.
    val stem = rememberSaveable { mutableStateOf("") }
    val subject = rememberSaveable { mutableStateOf("") }
    val conceptTag = rememberSaveable { mutableStateOf("") }
    val optionA = rememberSaveable { mutableStateOf("") }
    val optionB = rememberSaveable { mutableStateOf("") }
    val optionC = rememberSaveable { mutableStateOf("") }
    val optionD = rememberSaveable { mutableStateOf("") }
    // The answer is an index into the four options; 0 means A until another is chosen.
    val answerIndex = rememberSaveable { mutableIntStateOf(0) }
    // The list is rebuilt on each composition but holds the same state objects, so reading it at
    // save time gets the latest text.
    val options = listOf(optionA, optionB, optionC, optionD)

    Column(
        Modifier.fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = AppTheme.space.pageH),
        verticalArrangement = Arrangement.Top,
    ) {
        Spacer(Modifier.height(AppTheme.space.sm))
        PageHeader("录入题目", onBack)
        Spacer(Modifier.height(AppTheme.space.lg))

        AppCard(Modifier.fillMaxWidth()) {
            Column {
                AppMultilineTextField(stem.value, { stem.value = it }, label = "题干", placeholder = "输入题干", minLines = 3)
                Spacer(Modifier.height(AppTheme.space.md))
                AppTextField(subject.value, { subject.value = it }, placeholder = "如：数学", label = "科目")
                Spacer(Modifier.height(AppTheme.space.md))
                AppTextField(conceptTag.value, { conceptTag.value = it }, placeholder = "可不填", label = "知识点")
            }
        }
        Spacer(Modifier.height(AppTheme.space.md))
        AppCard(Modifier.fillMaxWidth()) {
            Column {
                // AnswerOptionsContent returns a composable block that is invoked here at once. It
                // receives the state holders themselves, so its edits land in this screen's
                // fields.
                AnswerOptionsContent(optionA, optionB, optionC, optionD, texts, colors, answerIndex)()
            }
        }
        // Saving needs a non-blank stem, a subject and all four options, while the concept tag may
        // stay empty and is passed as it is. createQuestion receives the options in A to D order
        // with the chosen index. onBack then leaves without waiting for any result.
        Spacer(Modifier.height(AppTheme.space.xl))

        // Every option must be filled: the quiz shows all four.
        AppButton(
            text = "保存题目",
            onClick = {
                viewModel.createQuestion(
                    stem.value, subject.value, options.map { it.value }, answerIndex.intValue, conceptTag.value,
                )
                onBack()
            },
            enabled = stem.value.isNotBlank() && subject.value.isNotBlank() && options.all { it.value.isNotBlank() },
        )
        Spacer(Modifier.height(AppTheme.space.xl))
    }
}
