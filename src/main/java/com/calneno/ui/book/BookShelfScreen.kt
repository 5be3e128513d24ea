/*
 * Lists every book from BookViewModel.books as a tappable card. The header shows the count and
 * offers buttons for bulk import and for adding a book. When the list is empty, an empty-state
 * message replaces the list. All navigation goes through the three callbacks.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.calneno.ui.components.AppCard
import com.calneno.ui.components.EmptyState
import com.calneno.ui.theme.AppTheme

/**
 * 书架：全部书，点一本进详情；右上角「批量导入」书摘、「添加新书」。
 */
@Composable
fun BookShelfScreen(
    bookViewModel: BookViewModel,
    onBookClick: (Long) -> Unit,
    onCreateClick: () -> Unit,
    onBulkImport: () -> Unit,
) {
    val colors = AppTheme.colors
    val texts = AppTheme.texts
    // books is a StateFlow that starts as an empty list, so the empty state can show briefly
    // before the first real emission.
    val books by bookViewModel.books.collectAsStateWithLifecycle()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = AppTheme.space.pageH),
    ) {
        Spacer(Modifier.height(AppTheme.space.sm))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("书架", style = texts.pageTitle)
            // The weighted spacer pushes the count and both buttons to the right edge.
            Spacer(Modifier.weight(1f))
            Text("共 ${books.size} 本", style = texts.caption)
            Spacer(Modifier.width(AppTheme.space.xs))
            TextButton(onClick = onBulkImport) {
                Text("批量导入", style = texts.aux.copy(color = colors.accentInk, fontWeight = FontWeight.Medium))
            }
            TextButton(onClick = onCreateClick) {
                // The icon has no content description because the text next to it already labels
                // the button.
                Icon(Icons.Filled.Add, null, tint = colors.accentInk)
                Spacer(Modifier.width(AppTheme.space.xs))
                Text("添加新书", style = texts.aux.copy(color = colors.accentInk, fontWeight = FontWeight.Medium))
            }
        }
        Spacer(Modifier.height(AppTheme.space.md))

        // The extra top spacer pushes the empty-state message further down the page.
        if (books.isEmpty()) {
            Spacer(Modifier.height(AppTheme.space.xl * 2))
            EmptyState(title = "书架还是空的", subtitle = "右上角「添加新书」，读到好句子就摘下来")
        } else {
            // The lazy list takes the remaining height and scrolls on its own, so the header stays
            // fixed.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(AppTheme.space.sm),
            ) {
                // Keying on id keeps each card's identity when books are inserted or reordered.
                items(books, key = { it.id }) { book ->
                    AppCard(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onBookClick(book.id) },
                    ) {
                        Text(book.title, style = texts.cardTitle)
                        // The author line and its spacer are skipped when the author is blank.
                        if (book.author.isNotBlank()) {
                            Spacer(Modifier.height(AppTheme.space.xs))
                            Text(book.author, style = texts.caption)
                        }
                    }
                }
            }
        }
    }
}
