/*
 * Runs a practice round over the question bank through StudyViewModel's quiz state, with shortcuts
 * to question entry, bulk import, the mock exam and picture recognition. The screen reads two
 * flows: questions feeds the subject picker, and quiz holds the round order, the current index,
 * the chosen answer and the confidence level. A round starts through startQuiz, answers go through
 * answerQuiz, and each step forward goes through nextQuizQuestion. A wrong answer can be handed to
 * the mistake capture screen. Picking a picture runs recognition in the import view model and then
 * opens its preview.
 */
package com.calneno.ui.study

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.calneno.data.memory.Confidence
import com.calneno.ui.bulkimport.BulkAction
import com.calneno.ui.bulkimport.ImportKind
import com.calneno.ui.bulkimport.ImportViewModel
import com.calneno.ui.bulkimport.routeOrNull
import com.calneno.ui.components.AppButton
import com.calneno.ui.components.AppButtonTone
import com.calneno.ui.components.AppCard
import com.calneno.ui.components.AppPill
import com.calneno.ui.components.BackIcon
import com.calneno.ui.components.EmptyState
import com.calneno.ui.nav.StudyRoutes
import com.calneno.ui.theme.AppTheme
import kotlinx.coroutines.launch

/**
 * 刷题：选科目（或全部科目）开一轮，按交错排好的顺序逐题作答；答错可记入错题本。
 * 右上角可录题、批量导入题目、进模考，或从相册识别后进导入预览。
 */
@Composable
fun QuizScreen(
    viewModel: StudyViewModel,
    importViewModel: ImportViewModel,
    onBack: () -> Unit,
    onQuizNavigate: (String) -> Unit,
    onOpenImportPreview: () -> Unit,
    onOpenMistakeCapture: () -> Unit,
) {
    val colors = AppTheme.colors
    val texts = AppTheme.texts
    val questions by viewModel.questions.collectAsStateWithLifecycle()
    val quiz by viewModel.quiz.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // This uses plain remember, so the flag resets if the screen is recreated. It only drives the
    // gallery button's label and enabled state.
    var ocrRunning by remember { mutableStateOf(false) }

    // 相册选图 → 识别 → 导入预览；识别失败时留在本页
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // The flag is set before launching, so the button is disabled as soon as the picker
        // returns.
        ocrRunning = true
        // The scope belongs to this composition, so leaving the screen cancels recognition.
        // finally clears the flag in that case and on a thrown error too, and the preview opens
        // only when recognizeImage returns normally.
        scope.launch {
            try {
                importViewModel.recognizeImage(context, uri, ImportKind.QUESTION)
                onOpenImportPreview()
            } finally {
                ocrRunning = false
            }
        }
    }

    Column(
        Modifier.fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = AppTheme.space.pageH),
    ) {
        Spacer(Modifier.height(AppTheme.space.sm))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The back arrow ends the round before leaving, while 换个科目 ends it and stays on this
            // screen.
            IconButton(onClick = { viewModel.endQuiz(); onBack() }) { BackIcon(colors) }
            Spacer(Modifier.width(AppTheme.space.xs))
            Text("刷题", style = texts.pageTitle)
            Spacer(Modifier.weight(1f))
            val action = texts.aux.copy(color = colors.accentInk, fontWeight = FontWeight.Medium)
            TextButton(onClick = { onQuizNavigate(StudyRoutes.QUESTION_CREATE) }) { Text("录题", style = action) }
            // routeOrNull may give no route, in which case the tap does nothing.
            TextButton(onClick = { routeOrNull(BulkAction.QUESTION_BULK)?.let(onQuizNavigate) }) { Text("批量导入", style = action) }
            TextButton(onClick = { onQuizNavigate(StudyRoutes.MOCK_EXAM) }) { Text("模考", style = action) }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            TextButton(
                onClick = { pickImage.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                enabled = !ocrRunning,
            ) {
                Text(
                    if (ocrRunning) "识别中…" else "从相册识别",
                    style = texts.aux.copy(color = colors.accentInk, fontWeight = FontWeight.Medium),
                )
            }
        }
        Spacer(Modifier.height(AppTheme.space.md))

        val current = quiz.current
        // Order decides what shows: loading first, then the finished summary, then the current
        // question. The empty-bank message and the picker appear only when no round is in play.
        when {
            quiz.loading -> Text("正在排题…", style = texts.caption)
            quiz.finished -> AppCard(Modifier.fillMaxWidth()) {
                Column(verticalArrangement = Arrangement.spacedBy(AppTheme.space.sm)) {
                    Text("本轮完成", style = texts.cardTitle)
                    Text("答对 ${quiz.correctCount} / ${quiz.answeredCount} 题", style = texts.body)
                    // Another round reuses the round's subject, where null stands for all
                    // subjects, as on the picker below.
                    AppButton(text = "再来一轮", onClick = { viewModel.startQuiz(quiz.subject) })
                    AppButton(text = "换个科目", onClick = { viewModel.endQuiz() }, secondary = true)
                }
            }
            current != null -> {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // index is zero-based, so the first question reads 第 1 / n 题.
                    Text("第 ${quiz.index + 1} / ${quiz.questions.size} 题", style = texts.caption)
                    Spacer(Modifier.width(AppTheme.space.sm))
                    // The later card of a confusable pair: the learner is told to tell the two apart.
                    if (current.id in quiz.drillIds) AppPill(colors.warningSoft, colors.warningInk, "易混辨析")
                    Spacer(Modifier.weight(1f))
                    if (current.subject.isNotBlank()) Text(current.subject, style = texts.caption)
                }
                Spacer(Modifier.height(AppTheme.space.sm))
                AppCard(Modifier.fillMaxWidth()) { Text(current.stem, style = texts.body) }
                Spacer(Modifier.height(AppTheme.space.lg))
                // A non-null selection marks the question as answered, and the chips, option
                // states and feedback below all key off it.
                val answered = quiz.selected != null
                // The confidence chips show only before answering. Tapping one stores the level
                // but does not answer.
                if (quiz.confidenceEnabled && !answered) {
                    Text("有几成把握？", style = texts.caption)
                    Row(horizontalArrangement = Arrangement.spacedBy(AppTheme.space.sm)) {
                        listOf(Confidence.GUESS to "凭感觉", Confidence.FAIR to "有点把握", Confidence.SURE to "很确定").forEach { (c, label) ->
                            FilterChip(selected = quiz.confidence == c, onClick = { viewModel.chooseQuizConfidence(c) }, label = { Text(label) })
                        }
                    }
                    Spacer(Modifier.height(AppTheme.space.md))
                }
                // With confidence enabled, a level must be chosen before the options take a tap.
                val canAnswer = !answered && (!quiz.confidenceEnabled || quiz.confidence != null)
                Column(verticalArrangement = Arrangement.spacedBy(AppTheme.space.sm)) {
                    // After answering, only the chosen option stays enabled, so it keeps its
                    // selected look while the others grey out. Before that, all options are
                    // enabled once canAnswer holds.
                    parseOptions(current.options).forEachIndexed { i, option ->
                        AppButton(
                            text = "${'A' + i}. $option",
                            onClick = { viewModel.answerQuiz(i) },
                            secondary = quiz.selected != i,
                            enabled = canAnswer || quiz.selected == i,
                        )
                    }
                }
                if (answered) {
                    Spacer(Modifier.height(AppTheme.space.lg))
                    // Only lastCorrect == true counts as right; false and null both show the
                    // wrong-answer text.
                    if (quiz.lastCorrect == true) {
                        Text("回答正确", style = texts.body.copy(color = colors.successInk))
                    } else {
                        // The key index becomes a letter the same way as the options, so
                        // answerIndex 1 shows B.
                        Text("回答错误，正确答案是 ${'A' + current.answerIndex}", style = texts.body.copy(color = colors.warningInk))
                        Spacer(Modifier.height(AppTheme.space.sm))
                        // This button shows only after a wrong answer. The view model is told
                        // about the mistake before the capture screen opens.
                        AppButton(
                            text = "记入错题本",
                            onClick = { viewModel.offerQuizMistake(); onOpenMistakeCapture() },
                            secondary = true,
                            tone = AppButtonTone.Warning,
                        )
                    }
                    Spacer(Modifier.height(AppTheme.space.sm))
                    // The last question shows 完成 instead of 下一题: with 10 questions at index 9, the
                    // check 9 + 1 < 10 is false. Both labels call nextQuizQuestion, which decides
                    // what follows.
                    AppButton(
                        text = if (quiz.index + 1 < quiz.questions.size) "下一题" else "完成",
                        onClick = { viewModel.nextQuizQuestion() },
                    )
                }
            }
            questions.isEmpty() -> {
                Spacer(Modifier.height(AppTheme.space.xl))
                EmptyState(title = "还没有题目", subtitle = "右上角「录题」逐条录入，或「批量导入」一次贴多行")
            }
            else -> AppCard(Modifier.fillMaxWidth()) {
                Column(verticalArrangement = Arrangement.spacedBy(AppTheme.space.sm)) {
                    Text("选一个科目开始", style = texts.cardTitle)
                    // null asks for every subject, and the count shown is the whole bank.
                    AppButton(text = "全部科目（${questions.size} 题）", onClick = { viewModel.startQuiz(null) })
                    // Subjects come in the order they first appear. A blank one is labeled 未分科 but
                    // is started with the blank string itself.
                    questions.groupBy { it.subject }.forEach { (subject, items) ->
                        AppButton(
                            text = "${subject.ifBlank { "未分科" }}（${items.size} 题）",
                            onClick = { viewModel.startQuiz(subject) },
                            secondary = true,
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(AppTheme.space.xl))
    }
}
