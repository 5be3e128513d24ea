/*
 * Shows the score of the mock exam held in StudyViewModel.mockExam once it has been submitted.
 * With no submitted exam it shows an empty state and only the end button; otherwise it lays out
 * the counts, the accuracy and two actions. onRetryExam receives the exam's subject, and onEndExam
 * leaves the result.
 */
package com.calneno.ui.study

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
import com.calneno.ui.components.AppButton
import com.calneno.ui.components.AppCard
import com.calneno.ui.components.EmptyState
import com.calneno.ui.components.StatTile
import com.calneno.ui.theme.AppTheme

/** 模考成绩：答对 / 答错 / 待批改与正确率；可为本科记错题，或结束返回。 */
@Composable
fun ExamResultScreen(
    viewModel: StudyViewModel,
    onEndExam: () -> Unit,
    onRetryExam: (String) -> Unit,
) {
    val texts = AppTheme.texts
    val exam by viewModel.mockExam.collectAsStateWithLifecycle()

    Column(
        Modifier.fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = AppTheme.space.pageH),
        verticalArrangement = Arrangement.spacedBy(AppTheme.space.md),
    ) {
        Spacer(Modifier.height(AppTheme.space.sm))
        Text("模考成绩", style = texts.pageTitle)
        // return@Column stops composing the rest of the column, so the counts below never show for
        // an unsubmitted exam.
        if (!exam.submitted) {
            EmptyState(title = "还没有交卷的模考", subtitle = "交卷后在这里看成绩")
            AppButton(text = "结束", onClick = onEndExam)
            return@Column
        }
        // The caption appears only when the deadline, not the learner, submitted the exam.
        if (exam.autoSubmitted) Text("时间到，已自动交卷", style = texts.caption)
        Row(horizontalArrangement = Arrangement.spacedBy(AppTheme.space.sm)) {
            StatTile("${exam.correctCount}", "答对", Modifier.weight(1f))
            StatTile("${exam.wrongCount}", "答错", Modifier.weight(1f))
            // The third tile is the size of the toGrade list rather than a separate count.
            StatTile("${exam.toGrade.size}", "待批改", Modifier.weight(1f))
        }
        AppCard(Modifier.fillMaxWidth()) {
            Column {
                // accuracyPercent and gradedCount are shown exactly as the exam state holds them;
                // this screen does no arithmetic on them.
                Text("正确率 ${exam.accuracyPercent}%", style = texts.cardTitle)
                Text("共 ${exam.total} 题，已批改 ${exam.gradedCount} 题", style = texts.caption)
            }
        }
        // Both buttons only call back to the caller; this screen changes no exam state itself.
        AppButton(text = "记错题", onClick = { onRetryExam(exam.subject) }, secondary = true)
        AppButton(text = "结束", onClick = onEndExam)
    }
}
