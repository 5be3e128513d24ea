/*
 * Renders the word library: a header with the word count and navigation buttons, a card showing
 * today's due reviews with a start button and a gallery recognition action, then either an
 * empty-state prompt or a lazy list of words tagged by status. Words and home stats come from two
 * StudyViewModel flows, and the screen recomposes whenever either emits. A picked image goes to
 * ImportViewModel.recognizeImage in a coroutine, and onPreviewImport runs only after that call
 * returns. The local ocrRunning flag is raised before the coroutine starts and cleared in finally,
 * and it disables the gallery action while recognition runs.
 */
package com.calneno.ui.study

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.calneno.ui.bulkimport.ImportViewModel
import com.calneno.ui.components.AppButton
import com.calneno.ui.components.AppCard
import com.calneno.ui.components.AppPill
import com.calneno.ui.components.EmptyState
import com.calneno.ui.theme.AppTheme
import kotlinx.coroutines.launch

/**
 * Maps a status string to a label and colors; only "MASTERED" and "LEARNING" are recognized, so
 * any other value, including an unexpected one, shows as a new word. The two when blocks are
 * matched by the same strings, so adding a status means editing both.
 */
@Composable
private fun WordStatusIndicator(status: String) {
    val colors = AppTheme.colors
    val (label, dotColor) = when (status) {
        "MASTERED" -> "已掌握" to colors.success
        "LEARNING" -> "学习中" to colors.accent
        else -> "新词" to colors.divider
    }
    // For the fallback case the container is transparent, so only the divider-colored dot and the
    // secondary-text label are visible.
    val (pillColor, pillInk) = when (status) {
        "MASTERED" -> colors.successSoft to colors.successInk
        "LEARNING" -> colors.accentSoft to colors.accentInk
        else -> Color.Transparent to colors.secondaryText
    }
    AppPill(container = pillColor, ink = pillInk, label = label, leadingDot = dotColor)
}

/**
 * 单词库界面：学习数据概览 + 全部单词列表。
 */
@Composable
fun WordListScreen(
    viewModel: StudyViewModel,
    importViewModel: ImportViewModel,
    onBack: () -> Unit,
    onStartStudy: () -> Unit,
    onBulkImport: () -> Unit,
    onOpenDict: () -> Unit,
    onPreviewImport: () -> Unit
) {
    val colors = AppTheme.colors
    val texts = AppTheme.texts
    // Collection pauses while the lifecycle is below STARTED and resumes with the latest value.
    val words by viewModel.words.collectAsStateWithLifecycle()
    val home by viewModel.homeState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Held with remember rather than saved state, so it starts as false again whenever this
    // composable is recreated.
    var ocrRunning by remember { mutableStateOf(false) }

    // 相册选图 → OCR 提词
    val pickImage = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Set synchronously in the result callback so the button disables on the next frame,
        // before the coroutine reaches its first suspension.
        ocrRunning = true
        scope.launch {
            try {
                // If recognizeImage throws, onPreviewImport is skipped, so navigation to the
                // preview happens only after a completed recognition.
                importViewModel.recognizeImage(context, uri)
                onPreviewImport()
            } finally {
                // finally also runs when the coroutine is cancelled, for example when the screen
                // leaves composition, so the flag cannot stay true from a failed or cancelled run.
                ocrRunning = false
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = AppTheme.space.pageH)
    ) {
        Spacer(Modifier.height(AppTheme.space.sm))
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = colors.accentInk)
            }
            Spacer(Modifier.width(AppTheme.space.xs))
            Text("单词库", style = texts.pageTitle)
            // The weighted spacer takes the leftover width, pushing the count and both text
            // buttons to the right end.
            Spacer(Modifier.weight(1f))
            Text("共 ${words.size} 个", style = texts.caption)
            Spacer(Modifier.width(AppTheme.space.xs))
            TextButton(onClick = onBulkImport) { // 批量导入入口
                Icon(Icons.Filled.Add, null, tint = colors.accentInk)
                Spacer(Modifier.width(AppTheme.space.xs))
                Text("批量导入", style = texts.aux.copy(color = colors.accentInk, fontWeight = FontWeight.Medium))
            }
            TextButton(onClick = onOpenDict) { // 词库列表入口
                Text("词库", style = texts.aux.copy(color = colors.accentInk, fontWeight = FontWeight.Medium))
            }
        }
        Spacer(Modifier.height(AppTheme.space.md))

        // 学习数据概览卡片
        AppCard(modifier = Modifier.fillMaxWidth()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("今日待复习", style = texts.caption)
                    Spacer(Modifier.height(AppTheme.space.xs))
                    Text("${home.dueCount} 个", style = texts.statValue)
                    Spacer(Modifier.height(AppTheme.space.xs))
                    // A dueCount of 0 switches the hint to suggesting an extra practice round; any
                    // positive count explains the due-order sequence.
                    Text(
                        if (home.dueCount == 0) "今天没有到期的词，想练可以补一轮" else "按到期顺序推进，背完自动排下一次",
                        style = texts.caption
                    )
                }
                Spacer(Modifier.width(AppTheme.space.md))
                Icon(Icons.Outlined.Star, null, tint = colors.accentInk.copy(alpha = 0.55f))
            }
            Spacer(Modifier.height(AppTheme.space.md))
            // The button stays enabled even when dueCount is 0, so onStartStudy is still called
            // with nothing due.
            AppButton(text = "开始学习（${home.dueCount} 个）", onClick = onStartStudy)
            // 从相册选图识别单词，识别进行中按钮不可用
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                // Disabling while ocrRunning is true stops a second picker from being opened
                // during recognition; ImageOnly limits the picker to images.
                TextButton(
                    onClick = {
                        pickImage.launch(
                            PickVisualMediaRequest(
                                ActivityResultContracts.PickVisualMedia.ImageOnly
                            )
                        )
                    },
                    enabled = !ocrRunning
                ) {
                    Text(
                        if (ocrRunning) "识别中…" else "从相册识别",
                        style = texts.aux.copy(color = colors.accentInk, fontWeight = FontWeight.Medium)
                    )
                }
            }
        }

        Spacer(Modifier.height(AppTheme.space.md))

        // An empty list shows the guidance to bulk import instead of an empty LazyColumn.
        if (words.isEmpty()) {
            // 空列表时引导走「批量导入」页
            Spacer(Modifier.height(AppTheme.space.xl * 2))
            EmptyState(
                title = "还没有单词",
                subtitle = "右上角「批量导入」可以一次贴几十行；逐条录就回学习首页点「录入」",
                icon = Icons.Outlined.Star
            )
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(AppTheme.space.sm)
            ) {
                // Keying by id keeps row identity across list updates; ids must be unique, because
                // LazyColumn rejects a key used twice.
                items(words, key = { it.id }) { word ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(word.text, modifier = Modifier.weight(1f), style = texts.aux)
                        WordStatusIndicator(word.status)
                    }
                }
                // Trailing spacer keeps the last word from sitting flush against the bottom edge
                // when scrolled to the end.
                item { Spacer(Modifier.height(AppTheme.space.xl)) }
            }
        }
    }
}
