/*
 * Derives the summary of a finished import from the import state and shows it as a screen with
 * three counts, and supplies the back-stack helper that leaves the import flow. The outcome exists
 * only once the phase is DONE, so the screen has data only after a successful commit. Leaving pops
 * back to the earliest import destination on the stack, keeping or dropping the paste page as the
 * caller asks.
 */
package com.calneno.ui.bulkimport

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import com.calneno.ui.components.AppButton
import com.calneno.ui.nav.ImportRoutes
import com.calneno.ui.components.StatTile
import com.calneno.ui.theme.AppTheme

/** 一次导入的结果：写入条数、剔除条数、待修正行数。 */
data class ImportResultOutcome(
    val kind: ImportKind,
    val imported: Int,
    val excluded: Int,
    val rejected: Int,
    /** 来自词库商店时的书名。 */
    val listName: String?,
)

/** 写库完成后才有结果；其余阶段为 null。 */
fun importResultOutcomeFor(state: ImportUiState): ImportResultOutcome? {
    val plan = state.plan ?: return null
    if (state.phase != ImportPhase.DONE) return null
    /**
     * Excluded is plan items minus visible items: 12 parsed items with 3 toggled off give 3;
     * rejected lines are counted separately from the plan's rejected list.
     */
    return ImportResultOutcome(
        kind = state.kind,
        imported = state.importedCount,
        excluded = plan.items.size - state.visibleItems.size,
        rejected = plan.rejected.size,
        listName = state.source?.name,
    )
}

/**
 * 退出导入流程：预览与结果页总是退掉；粘贴页只在 inclusive 时退掉（否则停在粘贴页再贴一批），
 * 回到进入导入前的页面。栈里没有导入页时只退一页。
 */
fun NavHostController.popBackOutOfImportFlow(inclusive: Boolean) {
    // Searches from the bottom of the stack, so the earliest import/ entry is the target when
    // several import pages are stacked.
    val first = currentBackStack.value.firstOrNull { it.destination.route?.startsWith("import/") == true }
    // When the earliest import page is not the paste page it is always popped too; when it is the
    // paste page, inclusive decides whether it goes or stays as the new top for another batch.
    if (first == null) popBackStack()
    else popBackStack(first.destination.id, inclusive || first.destination.route != ImportRoutes.PASTE)
}

/** 导入结果页。 */
@Composable
fun ImportResultScreen(
    outcome: ImportResultOutcome,
    onViewWords: () -> Unit,
    onDone: () -> Unit,
) {
    val texts = AppTheme.texts
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = AppTheme.space.pageH),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(AppTheme.space.xl))
        Text("导入完成", style = texts.pageTitle)
        Spacer(Modifier.height(AppTheme.space.sm))
        Text(
            (outcome.listName?.let { "「$it」" } ?: "") + "已写入 ${outcome.imported} 条${outcome.kind.label}",
            style = texts.body,
        )
        Spacer(Modifier.height(AppTheme.space.lg))
        // The row takes its tallest tile's intrinsic height, and the weights split the width into
        // three equal parts.
        Row(
            modifier = Modifier.height(IntrinsicSize.Max),
            horizontalArrangement = Arrangement.spacedBy(AppTheme.space.sm),
        ) {
            StatTile(outcome.imported.toString(), "已导入", Modifier.weight(1f))
            StatTile(outcome.excluded.toString(), "已剔除", Modifier.weight(1f))
            StatTile(outcome.rejected.toString(), "待修正", Modifier.weight(1f))
        }
        // The weighted spacer pushes both buttons to the bottom of the column.
        Spacer(Modifier.weight(1f))
        AppButton(text = "查看${outcome.kind.label}", onClick = onViewWords)
        Spacer(Modifier.height(AppTheme.space.sm))
        AppButton(text = "完成", onClick = onDone, secondary = true)
        Spacer(Modifier.height(AppTheme.space.lg))
    }
}
