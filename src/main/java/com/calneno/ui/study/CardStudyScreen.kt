/*
 * Runs a word-card review session on top of StudyViewModel's card session, settings and scheduling
 * flows. Two pure functions decide input handling: one turns a drag distance into a swipe
 * decision, and the other maps the flip state plus a swipe into an action. Both taps and drags go
 * through the same act step. The screen shows a header with progress, an optional exam countdown
 * and a daily-goal cue. It then shows exactly one of: a loading text, an empty state, an
 * end-of-round summary, or the current card. The flip and drag state is keyed by the session
 * index, so each new card starts face-down. Grading is delegated to the view model, and the
 * interval labels come from its gradePreview.
 */
package com.calneno.ui.study

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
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
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.calneno.data.memory.ExamPolicy
import com.calneno.data.memory.ReviewGrade
import com.calneno.ui.components.AppButton
import com.calneno.ui.components.AppCard
import com.calneno.ui.components.EmptyState
import com.calneno.ui.components.PageHeader
import com.calneno.ui.theme.AppTheme
import java.time.LocalDate
import kotlin.math.abs
import kotlin.math.roundToInt

/** 水平拖动超过 [threshold]（px）才算数：右滑认识，左滑不认识。 */
internal fun swipeDecisionOf(dragX: Float, threshold: Float): SwipeDecision = when {
    // For example, if 96dp is 192 px, a 150 px drag in either direction counts as no decision.
    abs(dragX) < threshold -> SwipeDecision.NONE
    dragX > 0 -> SwipeDecision.KNOWN
    else -> SwipeDecision.UNKNOWN
}

/** 答题门：没翻面时点按或滑动都只翻面；翻面后滑动才判认识 / 不认识，点按不动。 */
internal fun gateActionOf(flipped: Boolean, swipe: SwipeDecision): GateAction = when {
    // Before the flip, both a tap and a swipe in either direction only reveal the meaning, so a
    // word cannot be graded unseen.
    !flipped -> GateAction.FLIP
    swipe == SwipeDecision.KNOWN -> GateAction.SETTLE_KNOWN
    swipe == SwipeDecision.UNKNOWN -> GateAction.SETTLE_UNKNOWN
    else -> GateAction.NONE
}

/**
 * 卡片复习：一张张过本轮队列，点卡翻面，翻面后评认识 / 模糊 / 不认识（或左右滑），
 * 每档下面是它排出的下次间隔；队列走完给出本轮计数。
 */
@Composable
fun CardStudyScreen(
    viewModel: StudyViewModel,
    onBack: () -> Unit,
    onOpenWordCreate: () -> Unit,
) {
    val colors = AppTheme.colors
    val texts = AppTheme.texts
    val session by viewModel.cardSession.collectAsStateWithLifecycle()
    val settings by viewModel.studySettings.collectAsStateWithLifecycle()
    val scheduling by viewModel.scheduling.collectAsStateWithLifecycle()
    val reviewedBefore by viewModel.reviewedBeforeSession.collectAsStateWithLifecycle()
    // The date is read in the system zone on each recomposition. It only decides which exams still
    // lie ahead.
    val today = LocalDate.now()
    // The nearest exam still ahead; past exams give no countdown.
    val exam = settings.examList.filter { ExamPolicy.daysLeft(it, today) >= 0 }
        .minByOrNull { ExamPolicy.daysLeft(it, today) }

    Column(
        Modifier.fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = AppTheme.space.pageH),
    ) {
        Spacer(Modifier.height(AppTheme.space.sm))
        PageHeader("单词复习", onBack) {
            // The index is shown 1-based, and only while the round is unfinished.
            session?.takeIf { !it.finished }?.let { Text("${it.index + 1} / ${it.total}", style = texts.caption) }
        }
        countdownLine(exam, today, settings.reviewStrictness, settings.examList)?.let {
            Text(it, style = texts.caption.copy(color = colors.accentInk))
        }
        val s = session
        // Reviews made before this session are added to this session's three grade counts. With no
        // session yet, only the earlier reviews count.
        val done = reviewedBefore + (s?.let { it.knownCount + it.vagueCount + it.unknownCount } ?: 0)
        GoalCue.text(done, settings.dailyWordGoal)?.let { Text(it, style = texts.caption) }
        Spacer(Modifier.height(AppTheme.space.md))

        val word = s?.current
        when {
            s == null -> Text("载入中…", style = texts.aux)
            // A finished round with zero cards means nothing was queued, so the screen offers word
            // entry instead of a summary.
            s.finished && s.total == 0 -> {
                EmptyState(title = "现在没有要复习的词", subtitle = "到期的词和今天的新词都过完了，可以先录几个新词")
                AppButton(text = "录入单词", onClick = onOpenWordCreate)
            }
            // Since s == null is handled first, s is non-null here. A missing current word is
            // treated like a finished round.
            s.finished || word == null -> {
                AppCard(Modifier.fillMaxWidth()) {
                    Text("本轮完成", style = texts.cardTitle)
                    Spacer(Modifier.height(AppTheme.space.sm))
                    Text("共 ${s.total} 词 · 认识 ${s.knownCount} · 模糊 ${s.vagueCount} · 不认识 ${s.unknownCount}", style = texts.body)
                }
                Spacer(Modifier.height(AppTheme.space.lg))
                AppButton(text = "返回", onClick = onBack)
            }
            else -> {
                // This state is keyed by index, so each new card starts face-down. Because it is
                // saveable, the flip survives configuration changes.
                var flipped by rememberSaveable(s.index) { mutableStateOf(false) }
                // The drag offset is also keyed by index, so a half-finished drag does not carry
                // over to the next card.
                var dragX by remember(s.index) { mutableFloatStateOf(0f) }
                // The threshold is set in dp and converted to pixels, so the swipe distance feels
                // the same across screen densities.
                val threshold = with(LocalDensity.current) { 96.dp.toPx() }
                fun act(action: GateAction) = when (action) {
                    GateAction.FLIP -> flipped = true
                    GateAction.SETTLE_KNOWN -> viewModel.gradeCard(ReviewGrade.RECALL)
                    GateAction.SETTLE_UNKNOWN -> viewModel.gradeCard(ReviewGrade.FORGET)
                    GateAction.NONE -> Unit
                }
                AppCard(
                    Modifier.fillMaxWidth()
                        .clickable { act(gateActionOf(flipped, SwipeDecision.NONE)) }
                        .pointerInput(s.index) {
                            detectHorizontalDragGestures(
                                onDragEnd = {
                                    act(gateActionOf(flipped, swipeDecisionOf(dragX, threshold)))
                                    dragX = 0f
                                },
                            ) { _, dx -> dragX += dx }
                        },
                ) {
                    Column(Modifier.fillMaxWidth().padding(vertical = AppTheme.space.xl), horizontalAlignment = Alignment.CenterHorizontally) {
                        // The word is non-null here, because the null case was taken by the
                        // summary branch above.
                        Text(word.text, style = texts.largeTitle)
                        Spacer(Modifier.height(AppTheme.space.md))
                        if (flipped) {
                            Text(word.meaning, style = texts.body)
                            word.example?.let {
                                Spacer(Modifier.height(AppTheme.space.sm))
                                Text(it, style = texts.aux)
                            }
                        } else {
                            Text("点一下看释义", style = texts.caption)
                        }
                    }
                }
                if (flipped) {
                    // The preview is recomputed only when the word, the scheduling or the settings
                    // change, not on every recomposition.
                    val preview = remember(word.id, scheduling, settings) { viewModel.gradePreview(word) }
                    Spacer(Modifier.height(AppTheme.space.sm))
                    // For example, a predicted recall of 0.876 shows as 88%.
                    Text("此刻大约还记得 ${(preview.predictedRecall * 100).roundToInt()}%", style = texts.caption)
                    Spacer(Modifier.height(AppTheme.space.md))
                    Row(horizontalArrangement = Arrangement.spacedBy(AppTheme.space.sm)) {
                        listOf(
                            Triple("认识", ReviewGrade.RECALL, preview.recallDays),
                            Triple("模糊", ReviewGrade.VAGUE, preview.vagueDays),
                            Triple("不认识", ReviewGrade.FORGET, preview.forgetDays),
                        ).forEach { (label, grade, days) ->
                            Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                                AppButton(
                                    text = label,
                                    onClick = { viewModel.gradeCard(grade) },
                                    secondary = grade != ReviewGrade.RECALL,
                                )
                                Text(formatIntervalLabel(days), style = texts.caption)
                            }
                        }
                    }
                    // The elapsed time here is measured from the live clock, the same way
                    // CardReview measures it.
                    RecallCurveSection(word, scheduling, CardReview.elapsedDays(word, System.currentTimeMillis()))
                }
            }
        }
        Spacer(Modifier.height(AppTheme.space.xl))
    }
}
