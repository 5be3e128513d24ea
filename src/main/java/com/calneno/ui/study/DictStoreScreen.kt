/*
 * Renders the online word-book catalogue held by DictStoreViewModel and starts downloads from it.
 * The screen collects two flows: the store state, whose phase picks between a loading line, a
 * retry button and the book list, and the imported map, which tags each book already written to
 * the database. A download passes the fetched text to the import view model's loadDictBook and
 * then calls onOpenImport, so the import preview opens already filled with that book.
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.calneno.ui.bulkimport.ImportViewModel
import com.calneno.ui.components.AppButton
import com.calneno.ui.components.AppCard
import com.calneno.ui.components.AppPill
import com.calneno.ui.components.EmptyState
import com.calneno.ui.components.PageHeader
import com.calneno.ui.theme.AppTheme

/**
 * 词库商店：在线词书目录；点「下载」把词书的单词交给导入预览，导入过的标「已导入」。
 */
@Composable
fun DictStoreScreen(
    viewModel: DictStoreViewModel,
    importViewModel: ImportViewModel,
    onBack: () -> Unit,
    onOpenImport: () -> Unit,
) {
    // Both flows are collected with the lifecycle, so collection pauses while the screen is not at
    // least started.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val imported by viewModel.imported.collectAsStateWithLifecycle()
    val colors = AppTheme.colors
    val texts = AppTheme.texts
    // 每次进入都重新取目录，设置里的地址改过也能生效
    LaunchedEffect(Unit) { viewModel.load() }

    Column(modifier = Modifier.fillMaxSize().padding(horizontal = AppTheme.space.pageH)) {
        Spacer(Modifier.height(AppTheme.space.sm))
        PageHeader("词库商店", onBack)
        Spacer(Modifier.height(AppTheme.space.md))
        // The error message sits above whichever phase is showing. A failed download therefore
        // appears over a still usable list, and a failed catalogue load appears above the retry
        // button.
        state.error?.let {
            Text(it, style = texts.caption, color = colors.warningInk)
            Spacer(Modifier.height(AppTheme.space.sm))
        }
        when (state.phase) {
            DictStorePhase.LOADING -> Text("正在加载词库目录…", style = texts.caption)
            // Retry calls load again, which puts the phase back to LOADING and clears the old
            // error before fetching.
            DictStorePhase.FAILED -> AppButton(text = "重试", onClick = viewModel::load)
            DictStorePhase.READY -> if (state.books.isEmpty()) {
                EmptyState(title = "目录里还没有词书", subtitle = "稍后再来看看")
            } else {
                LazyColumn(verticalArrangement = Arrangement.spacedBy(AppTheme.space.sm)) {
                    // Book ids serve as the list keys, so they must be unique within one
                    // catalogue; a repeated id makes the lazy list throw.
                    items(state.books, key = { it.id }) { book ->
                        AppCard(modifier = Modifier.fillMaxWidth()) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(book.name, style = texts.cardTitle)
                                    Text("${book.wordCount} 词", style = texts.caption)
                                }
                                // imported is keyed by the stored word list's sourceId, so a book
                                // counts as imported when a stored list carries the same id. The
                                // number shown is the stored word count, not the catalogue's
                                // wordCount.
                                val count = imported[book.id]
                                if (count != null) {
                                    AppPill(container = colors.successSoft, ink = colors.successInk, label = "已导入 $count 词")
                                }
                                // Every row's button is disabled while any download runs, so only
                                // one download can run at a time. The view model also ignores a
                                // second request.
                                TextButton(
                                    onClick = {
                                        viewModel.download(book) { text ->
                                            importViewModel.loadDictBook(book, text)
                                            onOpenImport()
                                        }
                                    },
                                    enabled = state.downloadingId == null,
                                ) {
                                    Text(
                                        when {
                                            // The in-progress text wins for the book being
                                            // fetched; otherwise an imported book offers 重新下载 and
                                            // the rest offer 下载.
                                            state.downloadingId == book.id -> "下载中…"
                                            count != null -> "重新下载"
                                            else -> "下载"
                                        },
                                        style = texts.aux.copy(color = colors.accentInk),
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
