/*
 * Shows one mistake. The screen asks MistakeViewModel to select the id, then renderMistakeDetail
 * maps detailState to loading, missing or ready. The ready view shows the photo under its
 * occlusion shapes, plus an answer key and note that stay covered until tapped or revealed
 * together. It also offers redo buttons, the review schedule with an optional manual due date, and
 * a confirmed delete. The answer and the related questions come from the view model's redoContext
 * rather than from the Mistake itself.
 */
package com.calneno.ui.mistake

import androidx.compose.foundation.clickable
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
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.calneno.data.entity.Mistake
import com.calneno.data.entity.Question
import com.calneno.ui.components.AppButton
import com.calneno.ui.components.PageHeader
import com.calneno.ui.components.AppButtonTone
import com.calneno.ui.components.AppCard
import com.calneno.ui.components.AppPill
import com.calneno.ui.components.ConfirmDialog
import com.calneno.ui.components.EmptyState
import com.calneno.ui.theme.AppTheme
import com.calneno.util.MistakeImageStore
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONArray

/** 错题详情：遮挡的照片、答案与笔记、重做、复习排期、删除。 */
@Composable
fun MistakeDetailScreen(
    mistakeViewModel: MistakeViewModel,
    mistakeId: Long,
    onBack: () -> Unit,
) {
    val colors = AppTheme.colors
    val space = AppTheme.space
    // Reruns whenever mistakeId changes, so returning to this screen with another id reselects.
    LaunchedEffect(mistakeId) { mistakeViewModel.select(mistakeId) }
    val state by mistakeViewModel.detailState.collectAsStateWithLifecycle()

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = space.pageH),
        verticalArrangement = Arrangement.spacedBy(space.md),
    ) {
        PageHeader("错题详情", onBack)
        // Passing mistakeId lets renderMistakeDetail tell a stale state for another mistake from
        // the one requested.
        when (val render = renderMistakeDetail(state, mistakeId)) {
            MistakeDetailLoading -> Text("加载中…", style = AppTheme.texts.aux)
            MistakeDetailMissing -> EmptyState(title = "找不到这条错题", subtitle = "它可能已经被删除了")
            is MistakeDetailReady -> MistakeDetailContent(mistakeViewModel, render.mistake, onBack)
        }
        Spacer(Modifier.height(space.xl))
    }
}

/**
 * All local state below is keyed on mistake.id, so opening another mistake starts it covered
 * again. revealed also survives recreation, while the concealed set and the override switch are
 * rebuilt from scratch.
 */
@Composable
private fun MistakeDetailContent(viewModel: MistakeViewModel, mistake: Mistake, onBack: () -> Unit) {
    val colors = AppTheme.colors
    val texts = AppTheme.texts
    val space = AppTheme.space
    val context = LocalContext.current
    val redo by viewModel.redoContext.collectAsStateWithLifecycle()
    var revealed by rememberSaveable(mistake.id) { mutableStateOf(false) }
    var concealed by remember(mistake.id) { mutableStateOf(setOf(ConcealedSection.ANSWER_KEY, ConcealedSection.NOTE)) }
    // The switch starts on exactly when a manual due date already exists.
    var overriding by remember(mistake.id) { mutableStateOf(mistake.manualDueAt != null) }
    var confirmDelete by remember { mutableStateOf(false) }
    // Shapes are parsed again only when the stored kind or extra changes.
    val shapes = remember(mistake.kind, mistake.extra) { occlusionShapes(mistake) }
    // There is no answer until redoContext has a current question, and the answer block stays
    // hidden until then.
    val answer = redo.currentQuestion?.let(::answerKey)
    val note = noteText(mistake.note)

    Row(horizontalArrangement = Arrangement.spacedBy(space.sm)) {
        AppPill(container = colors.accentSoft, ink = colors.accentInk, label = mistake.subject)
        if (mistake.mastered) AppPill(container = colors.successSoft, ink = colors.successInk, label = "已掌握")
    }
    mistake.imagePath?.let { path ->
        OcclusionPhoto(file = MistakeImageStore.file(context, path), shapes = shapes, covered = !revealed)
    }
    // Tapping uncovers only this section. The photo and the other section stay as they are.
    if (answer != null) Concealed("答案", answer, ConcealedSection.ANSWER_KEY in concealed) {
        concealed = concealed - ConcealedSection.ANSWER_KEY
    }
    if (note.isNotEmpty()) Concealed("笔记", note, ConcealedSection.NOTE in concealed) {
        concealed = concealed - ConcealedSection.NOTE
    }
    // The button stays while the photo is covered or any section remains in concealed. This holds
    // even for a section that isn't shown, such as ANSWER_KEY with no question loaded, until it is
    // pressed once.
    if (!revealed || concealed.isNotEmpty()) {
        AppButton(text = "显示答案", onClick = { revealed = true; concealed = emptySet() })
    }

    AppCard(Modifier.fillMaxWidth()) {
        Text("重做", style = texts.cardTitle)
        redo.currentQuestion?.let { Text(it.stem, style = texts.body, modifier = Modifier.padding(top = space.sm)) }
        // With no current question the compared id is null, so every concept question is listed.
        val others = redo.conceptQuestions.filter { it.id != redo.currentQuestion?.id }
        if (others.isNotEmpty()) {
            Text("同一知识点的题", style = texts.caption, modifier = Modifier.padding(top = space.sm))
            others.forEach { Text("· ${it.stem}", style = texts.aux) }
        }
        Spacer(Modifier.height(space.sm))
        Row(horizontalArrangement = Arrangement.spacedBy(space.sm)) {
            // The mistake and the outcome go to the view model, and what follows from them is up
            // to redo.
            AppButton("重做对了", onClick = { viewModel.redo(mistake, true) }, modifier = Modifier.weight(1f), tone = AppButtonTone.Success, secondary = true)
            AppButton("还是错了", onClick = { viewModel.redo(mistake, false) }, modifier = Modifier.weight(1f), tone = AppButtonTone.Warning, secondary = true)
        }
    }

    AppCard(Modifier.fillMaxWidth()) {
        Text(reviewScheduleTitle(), style = texts.cardTitle)
        Text(systemSchedulingNote(), style = texts.aux)
        // With no next review time, nextReviewLine receives null instead of a formatted date.
        Text(nextReviewLine(mistake.nextReviewAt?.let(::formatDue)), style = texts.body, modifier = Modifier.padding(top = space.sm))
        mistake.manualDueAt?.let { Text("手动排期：${formatDue(it)}", style = texts.body) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(scheduleOverrideLabel(), style = texts.body, modifier = Modifier.weight(1f))
            // Turning the switch off clears the manual date at once by passing null. Turning it on
            // only shows the options; nothing is written until one is tapped.
            Switch(checked = overriding, onCheckedChange = {
                overriding = it
                if (!it) viewModel.overrideSchedule(mistake, null)
            })
        }
        if (overriding) Row(horizontalArrangement = Arrangement.spacedBy(space.sm)) {
            // Each option is a label with a day count, and tapping it sends that count as the
            // override.
            manualOverrideOptions().forEach { (label, days) ->
                AppPill(
                    container = colors.accentSoft,
                    ink = colors.accentInk,
                    label = label,
                    modifier = Modifier.clickable { viewModel.overrideSchedule(mistake, days) },
                )
            }
        }
    }

    AppButton(text = "删除错题", onClick = { confirmDelete = true }, secondary = true, tone = AppButtonTone.Warning)
    // The dialog is closed and the delete requested before leaving, so the screen doesn't stay
    // open on a removed mistake.
    if (confirmDelete) ConfirmDialog(
        title = "删除错题",
        body = "删除后照片也会一起删掉，无法恢复。",
        confirmLabel = "删除",
        onConfirm = {
            confirmDelete = false
            viewModel.delete(mistake)
            onBack()
        },
        onDismiss = { confirmDelete = false },
        danger = true,
    )
}

/** A titled block whose [text] stays covered until tapped. */
@Composable
private fun Concealed(title: String, text: String, covered: Boolean, onPeek: () -> Unit) {
    val colors = AppTheme.colors
    AppCard(Modifier.fillMaxWidth().clickable(enabled = covered, onClick = onPeek)) {
        Text(title, style = AppTheme.texts.caption)
        if (covered) Text("点一下查看", style = AppTheme.texts.body.copy(color = colors.secondaryText))
        else Text(text, style = AppTheme.texts.body)
    }
}

/** The answer key of [question]: its letter and, when readable, the option text. */
private fun answerKey(question: Question): String {
    // The letter counts up from 'A': answerIndex 2 gives "C".
    val letter = ('A' + question.answerIndex).toString()
    // optString gives an empty string for an index past the array, and bad JSON becomes null and
    // then empty. Either way the key falls back to the letter alone.
    val option = runCatching { JSONArray(question.options).optString(question.answerIndex) }.getOrNull().orEmpty()
    return if (option.isBlank()) letter else "$letter. $option"
}

/**
 * Month, day and 24-hour time, with no year.
 */
private val DUE_FORMAT = DateTimeFormatter.ofPattern("M月d日 HH:mm")

/**
 * Epoch milliseconds are shown in the device's current time zone.
 */
private fun formatDue(at: Long): String = DUE_FORMAT.format(Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault()))
