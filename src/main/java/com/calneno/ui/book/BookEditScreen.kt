/*
 * Form for creating a book or editing an existing one. In edit mode it observes the book and
 * copies the title and author into saveable local state once, on the first non-null emission. The
 * loaded flag blocks saving until that copy happens and stops later emissions from overwriting
 * what the user typed. Saving passes the texts to BookViewModel.saveBook, which calls onBack after
 * the write.
 */
package com.calneno.ui.book

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.calneno.ui.components.AppButton
import com.calneno.ui.components.AppTextField
import com.calneno.ui.components.PageHeader
import com.calneno.ui.theme.AppTheme

/**
 * 新书 / 编辑书：[bookId]=null 时新建，否则载入该书改写书名与作者。
 */
@Composable
fun BookEditScreen(
    bookId: Long?,
    viewModel: BookViewModel,
    onBack: () -> Unit,
) {
    // rememberSaveable keeps typed text across configuration changes. loaded is saved as well, so
    // the fields are not refilled from the database after a rotation.
    var title by rememberSaveable { mutableStateOf("") }
    var author by rememberSaveable { mutableStateOf("") }
    // 编辑模式等载入填充后才放行保存。
    var loaded by rememberSaveable { mutableStateOf(bookId == null) }

    // The hook calls inside this if are stable, because bookId does not change within one screen
    // instance.
    if (bookId != null) {
        // remember keyed on bookId keeps one flow per book. Its null initial value means the
        // effect waits for the first real emission.
        val existing by remember(bookId) { viewModel.observeBook(bookId) }.collectAsStateWithLifecycle(initialValue = null)
        // Reruns whenever the observed book changes, but after the first fill the loaded check
        // makes it do nothing.
        LaunchedEffect(existing) {
            val book = existing
            if (!loaded && book != null) {
                title = book.title
                author = book.author
                loaded = true
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = AppTheme.space.pageH),
    ) {
        Spacer(Modifier.height(AppTheme.space.sm))
        // The title tells apart the create and edit modes using bookId alone.
        PageHeader(if (bookId == null) "添加新书" else "编辑书籍", onBack)
        Spacer(Modifier.height(AppTheme.space.lg))
        AppTextField(value = title, onValueChange = { title = it }, label = "书名", placeholder = "这本书叫什么")
        Spacer(Modifier.height(AppTheme.space.lg))
        AppTextField(value = author, onValueChange = { author = it }, label = "作者", placeholder = "可不填")
        Spacer(Modifier.height(AppTheme.space.xl))
        // Enabled only after loading and with a non-blank title; the author may be left empty.
        // Trimming happens in saveBook.
        AppButton(
            text = "保存",
            onClick = { viewModel.saveBook(bookId, title, author, onSaved = onBack) },
            enabled = loaded && title.isNotBlank(),
        )
        Spacer(Modifier.height(AppTheme.space.xl))
    }
}
