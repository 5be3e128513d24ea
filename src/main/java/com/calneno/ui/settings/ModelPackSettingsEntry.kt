/*
 * Shows the model pack settings section and sends its actions to a ModelPackViewModel built from
 * the application. State flows from the view model into ModelPackSection. Delete and go-to-remove
 * only record a pending pack id. A confirm dialog then clears that id and runs the deletion.
 */
package com.calneno.ui.settings

import android.app.Application
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.calneno.modelpack.ModelPackCopy
import com.calneno.modelpack.ModelPackViewModel
import com.calneno.ui.components.ConfirmDialog

/**
 * Models section wiring for settings: builds its own [ModelPackViewModel] and mounts [ModelPackSection].
 */
@Composable
fun ModelPackSettingsEntry(modifier: Modifier = Modifier) {
    val app = LocalContext.current.applicationContext as Application
    // viewModel() scopes the instance to the current owner, so recomposition reuses it instead of
    // building a new one.
    val vm: ModelPackViewModel = viewModel(factory = ModelPackViewModel.factory(app))
    val state by vm.state.collectAsStateWithLifecycle()
    // Refresh once when this section enters composition.
    LaunchedEffect(Unit) { vm.refresh() }
    // The id of the pack awaiting delete confirmation; null means no dialog. Plain remember keeps
    // it across recomposition but not across a configuration change.
    var pendingDelete by remember { mutableStateOf<String?>(null) }
    ModelPackSection(
        state = state,
        onDownload = vm::download,
        onCancel = vm::cancel,
        onDelete = { pendingDelete = it },
        onToggle = vm::setEnabled,
        onGoToRemove = { pendingDelete = it },
        onDismissBudgetReject = vm::dismissBudgetReject,
        modifier = modifier,
    )

    // Delete asks for confirmation before it runs.
    val deleteId = pendingDelete
    if (deleteId != null) {
        // When no row has this id, the dialog names the raw id instead.
        val title = state.rows.firstOrNull { it.id == deleteId }?.title ?: deleteId
        ConfirmDialog(
            title = ModelPackCopy.deleteConfirmTitle(),
            body = ModelPackCopy.deleteConfirmBody(title),
            confirmLabel = ModelPackCopy.actionDelete(),
            danger = true,
            onConfirm = {
                pendingDelete = null
                vm.delete(deleteId)
            },
            onDismiss = { pendingDelete = null },
        )
    }
}
