/*
 * Wraps a Material AlertDialog as the app's confirm and cancel dialog, with theme styles for
 * title, body and container. Only the confirm label colour changes with danger.
 */
package com.calneno.ui.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.calneno.ui.theme.AppTheme

/** Confirm / cancel dialog; [danger] paints the confirm action in the warning colour. */
@Composable
fun ConfirmDialog(
    title: String,
    body: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    danger: Boolean = false,
) {
    val colors = AppTheme.colors
    // Back or an outside tap calls onDismiss, the same as cancel; confirming only calls onConfirm,
    // so the caller must stop showing the dialog.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, style = AppTheme.texts.cardTitle) },
        text = { Text(body, style = AppTheme.texts.body) },
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text(confirmLabel, color = if (danger) colors.warning else colors.accent)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消", color = colors.secondaryText) } },
        containerColor = colors.card,
    )
}
