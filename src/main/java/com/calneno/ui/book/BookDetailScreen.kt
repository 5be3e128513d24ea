/*
 * Shows one book's page by collecting three flows from BookViewModel: the book, its excerpts and
 * its reviews. Until they emit, the title is empty and both lists are empty. Every tap is handed
 * to a callback. The header and action buttons pass bookId, and each excerpt or review card passes
 * its own id, so the caller decides where to navigate.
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.calneno.ui.components.AppButton
import com.calneno.ui.components.AppCard
import com.calneno.ui.components.PageHeader
import com.calneno.ui.theme.AppTheme

/**
 * 书籍详情：书名作者、书摘与书评两栏，以及编辑、添书摘、写书评、书摘回顾、每章一测入口。
 */
@Composable
fun BookDetailScreen(
    bookId: Long,
    bookViewModel: BookViewModel,
    onBack: () -> Unit,
    onEdit: (Long) -> Unit,
    onAddExcerpt: (Long) -> Unit,
    onEditExcerpt: (Long) -> Unit,
    onAddReview: (Long) -> Unit,
    onEditReview: (Long) -> Unit,
    onCreateExcerptReview: (Long) -> Unit,
    onChapterTest: (Long) -> Unit,
) {
    val colors = AppTheme.colors
    val texts = AppTheme.texts
    // remember keyed on bookId keeps the same Flow across recompositions. Without it, every
    // recomposition would build a new flow and restart collection from the initial value. A
    // different bookId creates fresh flows.
    val book by remember(bookId) { bookViewModel.observeBook(bookId) }.collectAsStateWithLifecycle(initialValue = null)
    val excerpts by remember(bookId) { bookViewModel.observeExcerpts(bookId) }.collectAsStateWithLifecycle(initialValue = emptyList())
    val reviews by remember(bookId) { bookViewModel.observeReviews(bookId) }.collectAsStateWithLifecycle(initialValue = emptyList())
    // One style is shared by the edit, add-excerpt and write-review links so they look alike.
    val linkStyle = texts.aux.copy(color = colors.accentInk, fontWeight = FontWeight.Medium)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = AppTheme.space.pageH),
    ) {
        Spacer(Modifier.height(AppTheme.space.sm))
        // While the book is still loading, or if it does not exist, the header shows an empty
        // title.
        PageHeader(book?.title ?: "", onBack) {
            TextButton(onClick = { onEdit(bookId) }) { Text("编辑", style = linkStyle) }
        }
        // The author line is left out when the book is null or its author is blank.
        book?.author?.takeIf { it.isNotBlank() }?.let { Text(it, style = texts.caption) }
        Spacer(Modifier.height(AppTheme.space.md))

        // Both buttons have weight 1f, so they split the row's width equally.
        Row(horizontalArrangement = Arrangement.spacedBy(AppTheme.space.sm)) {
            AppButton(text = "书摘回顾", onClick = { onCreateExcerptReview(bookId) }, modifier = Modifier.weight(1f))
            AppButton(text = "每章一测", onClick = { onChapterTest(bookId) }, modifier = Modifier.weight(1f), secondary = true)
        }
        Spacer(Modifier.height(AppTheme.space.lg))

        Row(verticalAlignment = Alignment.CenterVertically) {
            // The counts in the section titles follow each emission of the excerpt and review
            // flows.
            Text("书摘（${excerpts.size}）", style = texts.cardTitle, modifier = Modifier.weight(1f))
            TextButton(onClick = { onAddExcerpt(bookId) }) { Text("添加书摘", style = linkStyle) }
        }
        Column(verticalArrangement = Arrangement.spacedBy(AppTheme.space.sm)) {
            // Each card opens its excerpt for editing.
            excerpts.forEach { excerpt ->
                AppCard(modifier = Modifier.fillMaxWidth().clickable { onEditExcerpt(excerpt.id) }) {
                    Text(excerpt.content, style = texts.body)
                }
            }
        }
        Spacer(Modifier.height(AppTheme.space.lg))

        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("书评（${reviews.size}）", style = texts.cardTitle, modifier = Modifier.weight(1f))
            TextButton(onClick = { onAddReview(bookId) }) { Text("写书评", style = linkStyle) }
        }
        Column(verticalArrangement = Arrangement.spacedBy(AppTheme.space.sm)) {
            // Reviews are drawn in the order the DAO emits them.
            reviews.forEach { review ->
                AppCard(modifier = Modifier.fillMaxWidth().clickable { onEditReview(review.id) }) {
                    // A rating of 3 renders as ★★★☆☆. The count of empty stars is clamped at zero,
                    // so ratings above 5 show only filled stars.
                    Text("★".repeat(review.rating) + "☆".repeat((5 - review.rating).coerceAtLeast(0)), style = texts.caption.copy(color = colors.accent))
                    Spacer(Modifier.height(AppTheme.space.xs))
                    Text(review.content, style = texts.body)
                }
            }
        }
        // A bottom spacer keeps the last card clear of the screen edge when scrolled to the end.
        Spacer(Modifier.height(AppTheme.space.xl))
    }
}
