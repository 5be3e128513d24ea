/*
 * Runs a timed mock exam on top of StudyViewModel's mockExam state. The screen only renders that
 * state and forwards taps, while the view model keeps the time, the answers and the submission. On
 * entry it asks the view model to restore an open session, and a once-a-second ticker then feeds
 * the wall clock to tickMockExam while the exam runs. A when block picks one view among submitted,
 * paused, answering, an empty bank and the subject picker. A separate effect navigates to the
 * result when a new submission appears.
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.calneno.ui.components.AppButton
import com.calneno.ui.components.AppCard
import com.calneno.ui.components.EmptyState
import com.calneno.ui.components.PageHeader
import com.calneno.ui.theme.AppTheme
import kotlinx.coroutines.delay

/**
 * 模考：选科目后该科全部题目限时作答，可前后翻题、暂停与继续；到时自动交卷。
 * 进入时恢复数据库里未结束的一场。
 */
@Composable
fun MockExamScreen(
    viewModel: StudyViewModel,
    onBack: () -> Unit,
    onOpenExamResult: () -> Unit,
) {
    val texts = AppTheme.texts
    val exam by viewModel.mockExam.collectAsStateWithLifecycle()
    val questions by viewModel.questions.collectAsStateWithLifecycle()

    LaunchedEffect(Unit) { viewModel.restoreMockExam() }
    // One tick a second while the exam runs; the view model submits at the deadline.
    val running = exam.started && !exam.submitted && !exam.paused
    // The effect is keyed on running, so pausing, resuming or submitting cancels the current loop
    // and starts a new effect. The loop condition is a captured value, so only that cancellation
    // stops it.
    LaunchedEffect(running) {
        while (running) {
            // Time is passed as epoch milliseconds from the wall clock; the screen measures
            // nothing itself.
            viewModel.tickMockExam(System.currentTimeMillis())
            delay(1_000)
        }
    }
    // The result opens once, for a session submitted while this screen is shown (a restored
    // session past its deadline included); coming back from the result shows a summary instead.
    val submittedAtEntry = remember { exam.sessionId.takeIf { exam.submitted } }
    // Keying on both values reruns the check when a new session replaces the old one, so a second
    // exam started here and submitted opens the result again.
    LaunchedEffect(exam.submitted, exam.sessionId) {
        if (exam.submitted && exam.sessionId != submittedAtEntry) onOpenExamResult()
    }

    Column(
        Modifier.fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = AppTheme.space.pageH),
    ) {
        Spacer(Modifier.height(AppTheme.space.sm))
        PageHeader("模拟考试", onBack) {
            // While paused, the remaining time comes from pausedRemainingLabel, which also
            // receives the pause start and whether pausing counts against the clock. Otherwise it
            // comes from the current time and the deadline. A null label hides the countdown.
            val label = if (exam.paused) {
                pausedRemainingLabel(exam.nowTs, exam.pausedAtTs, exam.deadlineTs, exam.pauseCountsTime)
            } else {
                remainingLabel(exam.nowTs, exam.deadlineTs)
            }
            if (exam.started && !exam.submitted && label != null) Text("剩余 $label", style = texts.cardTitle)
        }
        Spacer(Modifier.height(AppTheme.space.lg))

        val current = exam.current
        // Branch order matters: a submitted session wins over a paused one, and both win over
        // showing a question, so a paused exam never shows its options.
        when {
            exam.submitted -> AppCard(Modifier.fillMaxWidth()) {
                Column(verticalArrangement = Arrangement.spacedBy(AppTheme.space.sm)) {
                    Text("已交卷", style = texts.cardTitle)
                    AppButton(text = "查看成绩", onClick = onOpenExamResult)
                    AppButton(text = "再考一场", onClick = { viewModel.resetMockExam() }, secondary = true)
                }
            }
            exam.paused -> AppCard(Modifier.fillMaxWidth()) {
                Column(verticalArrangement = Arrangement.spacedBy(AppTheme.space.sm)) {
                    Text("已暂停", style = texts.cardTitle)
                    Text("已答 ${exam.answeredCount} / ${exam.total} 题", style = texts.caption)
                    AppButton(text = "继续", onClick = { viewModel.resumeMockExam() })
                }
            }
            current != null -> {
                Text("第 ${exam.index + 1} / ${exam.total} 题 · 已答 ${exam.answeredCount}", style = texts.caption)
                Spacer(Modifier.height(AppTheme.space.sm))
                AppCard(Modifier.fillMaxWidth()) { Text(current.stem, style = texts.body) }
                Spacer(Modifier.height(AppTheme.space.lg))
                Column(verticalArrangement = Arrangement.spacedBy(AppTheme.space.sm)) {
                    // Options are lettered by index from 'A', so index 2 is C, and a tap sends the
                    // index, not the text. An option looks primary only when it is the stored
                    // answer for this question id.
                    parseOptions(current.options).forEachIndexed { i, option ->
                        AppButton(
                            text = "${'A' + i}. $option",
                            onClick = { viewModel.answerMockQuestion(i) },
                            secondary = exam.answers[current.id] != i,
                        )
                    }
                }
                Spacer(Modifier.height(AppTheme.space.lg))
                Row(horizontalArrangement = Arrangement.spacedBy(AppTheme.space.sm)) {
                    // 上一题 is disabled on the first question and 下一题 on the last. With 5 questions
                    // at index 4, the check 4 + 1 < 5 is false.
                    AppButton(
                        text = "上一题",
                        onClick = { viewModel.moveMockQuestion(exam.index - 1) },
                        modifier = Modifier.weight(1f),
                        secondary = true,
                        enabled = exam.index > 0,
                    )
                    AppButton(
                        text = "下一题",
                        onClick = { viewModel.moveMockQuestion(exam.index + 1) },
                        modifier = Modifier.weight(1f),
                        secondary = true,
                        enabled = exam.index + 1 < exam.total,
                    )
                }
                Spacer(Modifier.height(AppTheme.space.sm))
                Row(horizontalArrangement = Arrangement.spacedBy(AppTheme.space.sm)) {
                    // Pause and submit are offered only in the answering view; the submitted and
                    // paused views above replace them.
                    AppButton(text = "暂停", onClick = { viewModel.pauseMockExam() }, modifier = Modifier.weight(1f), secondary = true)
                    AppButton(text = "交卷", onClick = { viewModel.submitMockExam() }, modifier = Modifier.weight(1f))
                }
            }
            // The empty-bank message shows only when no exam question is current, so an exam in
            // progress is never hidden by it.
            questions.isEmpty() -> {
                Spacer(Modifier.height(AppTheme.space.xl))
                EmptyState(title = "还没有题目", subtitle = "先去刷题页录入题目，再来模考")
            }
            else -> AppCard(Modifier.fillMaxWidth()) {
                Column(verticalArrangement = Arrangement.spacedBy(AppTheme.space.sm)) {
                    Text("选一个科目开考", style = texts.cardTitle)
                    // The limit is read from the theme's settings, and zero or less reads as
                    // untimed. This screen only describes the limit and passes nothing about it to
                    // startMockExam.
                    val limit = AppTheme.settings.mockTimeLimitMin
                    Text(if (limit > 0) "限时 $limit 分钟，到时自动交卷" else "不限时", style = texts.caption)
                    // groupBy keeps subjects in the order they first appear. A blank subject is
                    // labeled 未分科 but is started with the blank string itself.
                    questions.groupBy { it.subject }.forEach { (subject, items) ->
                        AppButton(
                            text = "${subject.ifBlank { "未分科" }}（${items.size} 题）",
                            onClick = { viewModel.startMockExam(subject) },
                            secondary = true,
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(AppTheme.space.xl))
    }
}
