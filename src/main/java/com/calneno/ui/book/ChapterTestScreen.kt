/*
 * Runs a self-test over the excerpts that chapterTestExcerpts returns. Each card shows the first
 * half of an excerpt; the user reveals the full text and marks whether they remembered it, and a
 * score page follows the last card. index, score and revealed are saveable, so a rotation keeps
 * progress. The test only counts in memory and writes nothing back.
 */
package com.calneno.ui.book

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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.calneno.data.entity.Excerpt
import com.calneno.ui.components.AppButton
import com.calneno.ui.components.AppCard
import com.calneno.ui.components.EmptyState
import com.calneno.ui.components.PageHeader
import com.calneno.ui.components.StatTile
import com.calneno.ui.theme.AppTheme

/** 题面：书摘的前一半，后一半留给自己回想。 */
internal fun chapterTestPrompt(content: String): String = content.take((content.length + 1) / 2) + "……"

/**
 * 每章一测：拿这本书最近的几条书摘自测，先看前半句回想下文，翻开后自评记住与否，最后给出得分。
 */
@Composable
fun ChapterTestScreen(bookId: Long, model: BookViewModel, onBack: () -> Unit) {
    val texts = AppTheme.texts
    // null while loading. Keying on bookId reloads the list when the screen is reused for another
    // book.
    val items by produceState<List<Excerpt>?>(null, bookId) { value = model.chapterTestExcerpts(bookId) }
    var index by rememberSaveable { mutableIntStateOf(0) }
    var score by rememberSaveable { mutableIntStateOf(0) }
    var revealed by rememberSaveable { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = AppTheme.space.pageH),
    ) {
        Spacer(Modifier.height(AppTheme.space.sm))
        PageHeader("每章一测", onBack)
        Spacer(Modifier.height(AppTheme.space.lg))

        // While loading, the Column ends here, so only the header is shown.
        val list = items ?: return@Column
        when {
            list.isEmpty() -> EmptyState(title = "这本书还没有书摘", subtitle = "先摘几条书摘，再来测一测")
            // An index past the last item means every card has been answered. Restarting resets
            // all three states but keeps the loaded list.
            index >= list.size -> {
                StatTile(label = "本章得分", value = "$score / ${list.size}")
                Spacer(Modifier.height(AppTheme.space.lg))
                AppButton(text = "再测一次", onClick = { index = 0; score = 0; revealed = false }, secondary = true)
                Spacer(Modifier.height(AppTheme.space.sm))
                AppButton(text = "完成", onClick = onBack)
            }
            else -> {
                // The else branch runs only while index is below list.size, so this lookup is in
                // range.
                val excerpt = list[index]
                Text("第 ${index + 1} / ${list.size} 题", style = texts.caption)
                Spacer(Modifier.height(AppTheme.space.sm))
                AppCard(modifier = Modifier.fillMaxWidth()) {
                    // The prompt keeps half the text, rounded up, plus an ellipsis; for example, 7
                    // characters become the first 4 followed by "……".
                    Text(if (revealed) excerpt.content else chapterTestPrompt(excerpt.content), style = texts.body)
                }
                Spacer(Modifier.height(AppTheme.space.lg))
                if (!revealed) {
                    AppButton(text = "翻开原文", onClick = { revealed = true })
                } else {
                    // Adds to the score first, then advances, then hides the text again, so the
                    // next card opens as a prompt.
                    val next = { remembered: Boolean ->
                        if (remembered) score += 1
                        index += 1
                        revealed = false
                    }
                    Column(verticalArrangement = Arrangement.spacedBy(AppTheme.space.sm)) {
                        AppButton(text = "记住了", onClick = { next(true) })
                        AppButton(text = "没记住", onClick = { next(false) }, secondary = true)
                    }
                }
            }
        }
    }
}
