/*
 * Shows the excerpt editor, one text field and a save button, used both to write a new excerpt
 * into a given book and to edit a stored one. In edit mode the stored excerpt is observed through
 * the view model and copied once into saveable local state, after which the field owns the text.
 * Saving passes the excerpt id (null for new), the resolved book id and the text to the view
 * model, which is given onBack to call once it has saved.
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
import com.calneno.ui.components.AppMultilineTextField
import com.calneno.ui.components.PageHeader
import com.calneno.ui.theme.AppTheme

/**
 * 写书摘页：新建（[excerptId]=null，摘进 [bookId] 这本书）或编辑（载入该书摘，用它的 bookId）。
 */
@Composable
fun ExcerptEditScreen(
    excerptId: Long?,
    bookId: Long?,
    viewModel: BookViewModel,
    onBack: () -> Unit,
) {
    var content by rememberSaveable { mutableStateOf("") }
    // Starts true for a new excerpt; in edit mode it stays false until the stored excerpt has been
    // copied in, which keeps the save button disabled until then.
    var loaded by rememberSaveable { mutableStateOf(excerptId == null) }
    // 没有书就不能保存；编辑模式由载入的书摘给出。
    var resolvedBookId by rememberSaveable { mutableStateOf(bookId ?: 0L) }

    if (excerptId != null) {
        // Remembered per excerptId so recomposition keeps the same flow; the value is null until
        // the first row arrives.
        val existing by remember(excerptId) { viewModel.observeExcerpt(excerptId) }.collectAsStateWithLifecycle(initialValue = null)
        LaunchedEffect(existing) {
            val excerpt = existing
            // Copies only while loaded is false, so later emissions do not overwrite typed text,
            // and since loaded is saveable a configuration change does not reload either.
            if (!loaded && excerpt != null) {
                content = excerpt.content
                resolvedBookId = excerpt.bookId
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
        PageHeader(if (excerptId == null) "写书摘" else "编辑书摘", onBack)
        Spacer(Modifier.height(AppTheme.space.lg))
        AppMultilineTextField(
            value = content,
            onValueChange = { content = it },
            label = "书摘内容",
            placeholder = "摘下打动你的句子…",
            minLines = 5,
        )
        Spacer(Modifier.height(AppTheme.space.xl))
        // Save needs the load finished, non-blank text and a positive book id; a new excerpt
        // opened with bookId null keeps resolvedBookId at 0, so its button stays disabled.
        AppButton(
            text = "保存书摘",
            onClick = { viewModel.saveExcerpt(excerptId, resolvedBookId, content, onSaved = onBack) },
            enabled = loaded && content.isNotBlank() && resolvedBookId > 0,
        )
        Spacer(Modifier.height(AppTheme.space.xl))
    }
}
