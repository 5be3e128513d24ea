/*
 * Runs an excerpt review session: on entry it asks the view model to start a review, then shows
 * the head of the review queue as a card until the queue is empty. Each grade button hands the
 * current excerpt, the grade, the optional confidence choice and the milliseconds since the card
 * appeared to the view model. The screen only reads the queue and the book list, so what appears
 * next depends entirely on what the queue flow emits after grading. The confidence choice and the
 * start time are local state that is reset whenever a different excerpt reaches the head.
 */
package com.calneno.ui.book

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
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.calneno.data.memory.Confidence
import com.calneno.data.memory.ReviewGrade
import com.calneno.ui.components.AppButton
import com.calneno.ui.components.AppButtonTone
import com.calneno.ui.components.AppCard
import com.calneno.ui.components.EmptyState
import com.calneno.ui.components.PageHeader
import com.calneno.ui.theme.AppTheme

/**
 * 书摘回顾：逐条重温各书到期的书摘，按记得 / 模糊 / 忘了评分后由当前记忆内核排下一次；
 * 设置里开了信心评分时，评分前可先选把握程度。
 */
@Composable
fun ExcerptReviewScreen(model: BookViewModel, onBack: () -> Unit) {
    val texts = AppTheme.texts
    // Keyed on Unit, so the review is started once when the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { model.startExcerptReview() }
    val queue by model.reviewQueue.collectAsStateWithLifecycle()
    val books by model.books.collectAsStateWithLifecycle()
    // A null queue means not loaded yet, so neither the card nor the empty state is shown; an
    // empty list means everything due has been reviewed.
    val current = queue?.firstOrNull()
    var conf by remember { mutableStateOf<Confidence?>(null) }
    // 本条书摘开始展示的时刻，用来记下作答耗时。
    var shownAt by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on the head excerpt's id, so confidence and timer reset only when a different excerpt
    // comes first; a re-emitted queue with the same head keeps them.
    LaunchedEffect(current?.id) {
        conf = null
        shownAt = System.currentTimeMillis()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = AppTheme.space.pageH),
    ) {
        Spacer(Modifier.height(AppTheme.space.sm))
        PageHeader("书摘回顾", onBack) {
            // The remaining count appears only once the queue has loaded.
            queue?.let { Text("剩 ${it.size} 条", style = texts.caption) }
        }
        Spacer(Modifier.height(AppTheme.space.lg))

        if (queue != null && current == null) {
            Spacer(Modifier.height(AppTheme.space.xl))
            EmptyState(title = "今天的书摘都回顾完了", subtitle = "新摘的书摘会自动进入回顾")
        } else if (current != null) {
            AppCard(modifier = Modifier.fillMaxWidth()) {
                // The title comes from the loaded book list; if no book matches the excerpt's
                // bookId, the brackets are shown around an empty title.
                Text("《${books.firstOrNull { it.id == current.bookId }?.title ?: ""}》", style = texts.caption)
                Spacer(Modifier.height(AppTheme.space.sm))
                Text(current.content, style = texts.body)
            }
            Spacer(Modifier.height(AppTheme.space.lg))
            // With the setting off no chips are shown, conf stays null and every grade is sent
            // with a null confidence.
            if (AppTheme.settings.confidenceEnabled) {
                Text("有几成把握？", style = texts.caption)
                Row(horizontalArrangement = Arrangement.spacedBy(AppTheme.space.sm)) {
                    listOf(Confidence.GUESS to "凭感觉", Confidence.FAIR to "有点把握", Confidence.SURE to "很确定").forEach { (c, label) ->
                        FilterChip(selected = conf == c, onClick = { conf = c }, label = { Text(label) })
                    }
                }
                Spacer(Modifier.height(AppTheme.space.md))
            }
            // Elapsed time is taken at tap time: shown at 10000 ms and tapped at 14500 ms sends
            // 4500 ms.
            val grade = { g: ReviewGrade -> model.gradeExcerpt(current, g, conf, System.currentTimeMillis() - shownAt) }
            Column(verticalArrangement = Arrangement.spacedBy(AppTheme.space.sm)) {
                AppButton(text = "记得", onClick = { grade(ReviewGrade.RECALL) })
                AppButton(text = "模糊", onClick = { grade(ReviewGrade.VAGUE) }, secondary = true)
                AppButton(text = "忘了", onClick = { grade(ReviewGrade.FORGET) }, secondary = true, tone = AppButtonTone.Warning)
            }
        }
        Spacer(Modifier.height(AppTheme.space.xl))
    }
}
