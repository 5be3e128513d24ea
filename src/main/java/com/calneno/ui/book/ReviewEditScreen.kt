/*
 * Renders a screen for writing a new book review or editing an existing one, with a five-star
 * rating row, a multiline text field and a save button. In edit mode it collects the stored review
 * from the view model, copies its rating, text and book id into saveable local state once, and
 * then marks the screen loaded. A new review starts already loaded, with a rating of 5 and the
 * book id it was given. Saving hands the review id (null for a new review), the resolved book id,
 * the rating and the text to saveReview, which calls onBack when it finishes.
 */
package com.calneno.ui.book

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.calneno.ui.components.AppButton
import com.calneno.ui.components.AppMultilineTextField
import com.calneno.ui.theme.AppTheme

@Composable
private fun RatingPicker(rating: Int, onRatingChange: (Int) -> Unit) {
    val colors = AppTheme.colors
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start,
        modifier = Modifier.fillMaxWidth(),
    ) {
        // Clicking star i sets the rating to exactly i, so the picker only yields values 1 to 5;
        // with rating 3, stars 1 to 3 use the accent tint and stars 4 and 5 use the divider tint.
        for (i in 1..5) {
            Icon(
                imageVector = Icons.Filled.Star,
                contentDescription = "$i 星",
                tint = if (i <= rating) colors.accent else colors.divider,
                modifier = Modifier
                    .size(36.dp)
                    .padding(AppTheme.space.xs)
                    .clickable { onRatingChange(i) },
            )
        }
    }
}

/**
 * 写书评页：写 / 编辑我对一本书的书评。两种入口 —— 新建
 * （[reviewId]=null，用 [bookId] 确定所评之书）与编辑（[reviewId] 给出，载入该
 * 书评，用它的 bookId）。
 */
@Composable
fun ReviewEditScreen(
    reviewId: Long?,
    bookId: Long?,
    viewModel: BookViewModel,
    onBack: () -> Unit,
) {
    val colors = AppTheme.colors
    val texts = AppTheme.texts

    // Saveable state keeps the rating and text across configuration changes.
    var rating by rememberSaveable { mutableIntStateOf(5) }
    var content by rememberSaveable { mutableStateOf("") }
    // 编辑模式等载入填充后才放行保存，避免未载入就按钮覆空。
    var loaded by rememberSaveable { mutableStateOf(reviewId == null) }
    // A null bookId becomes 0, which keeps saving disabled through the resolvedBookId > 0 check
    // until an edit load supplies the real id.
    var resolvedBookId by rememberSaveable { mutableStateOf(bookId ?: 0L) }

    if (reviewId != null) {
        // Starts as null until the review flow emits its first value.
        val existing by viewModel.observeReview(reviewId).collectAsStateWithLifecycle(initialValue = null)
        LaunchedEffect(existing) {
            // The loaded guard copies the stored review only once, so later emissions or a
            // restored state never overwrite what the user has typed.
            if (!loaded && existing != null) {
                rating = existing!!.rating
                content = existing!!.content
                resolvedBookId = existing!!.bookId
                loaded = true
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = AppTheme.space.pageH),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(modifier = Modifier.height(AppTheme.space.sm))

        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "返回",
                    tint = colors.accentInk,
                )
            }
            Spacer(modifier = Modifier.width(AppTheme.space.xs))
            // A null reviewId means a new review, so the title says so.
            Text(text = if (reviewId == null) "写书评" else "编辑书评", style = texts.pageTitle)
        }

        Spacer(modifier = Modifier.height(AppTheme.space.lg))

        Text(text = "评分", style = texts.caption)
        Spacer(modifier = Modifier.height(AppTheme.space.sm))
        RatingPicker(rating = rating, onRatingChange = { rating = it })

        Spacer(modifier = Modifier.height(AppTheme.space.lg))

        AppMultilineTextField(
            value = content,
            onValueChange = { content = it },
            label = "书评内容",
            placeholder = "写下你的阅读感受…",
            minLines = 5,
        )

        Spacer(modifier = Modifier.height(AppTheme.space.xl))

        AppButton(
            text = "保存书评",
            onClick = {
                viewModel.saveReview(reviewId, resolvedBookId, rating, content, onSaved = onBack)
            },
            enabled = loaded && content.isNotBlank() && resolvedBookId > 0,
        )

        Spacer(modifier = Modifier.height(AppTheme.space.xl))
    }
}
