/*
 * Renders the model pack settings from a ModelPackUiState snapshot and keeps no state of its own.
 * Every user action leaves through a callback that carries the pack id, so the caller applies the
 * change and supplies the next state. ModelPackSection lays out the section texts and hands each
 * row to PackRow. PackRow chooses the status text and the action from the row's PackRowStatus, and
 * PackActionButton draws each action as a tagged button. BudgetRejectDialog appears whenever
 * state.budgetReject is non-null. All test tags come from ModelPackTags and are keyed by row id.
 */
package com.calneno.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchColors
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.calneno.modelpack.BudgetRejectUi
import com.calneno.modelpack.ModelPackCopy
import com.calneno.modelpack.ModelPackUiState
import com.calneno.modelpack.PackRowStatus
import com.calneno.modelpack.PackRowUi
import com.calneno.ui.components.AppCard
import com.calneno.ui.components.ConfirmDialog
import com.calneno.ui.theme.AppTheme

/**
 * Model pack section: hint, summary, a card with one row per pack, an optional message
 * and the budget reject dialog. Renders [ModelPackUiState] directly; actions go through the callbacks.
 * All texts come from ModelPackCopy.
 */
@Composable
fun ModelPackSection(
    state: ModelPackUiState,
    onDownload: (String) -> Unit,
    onCancel: (String) -> Unit,
    onDelete: (String) -> Unit,
    onToggle: (String, Boolean) -> Unit,
    onGoToRemove: (String) -> Unit,
    onDismissBudgetReject: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The theme colors and text styles are read once here. Every caption in the section is
    // t.caption recolored, not a separate style.
    val c = AppTheme.colors
    val t = AppTheme.texts

    Column(modifier = modifier.fillMaxWidth()) {
        Text(
            text = ModelPackCopy.sectionHint(),
            style = t.caption.copy(color = c.secondaryText),
        )
        Spacer(Modifier.height(AppTheme.space.sm))
        Text(
            text = state.summary,
            style = t.caption.copy(color = c.secondaryText),
        )
        Spacer(Modifier.height(AppTheme.space.sm))

        // With no rows, the card still shows and holds the empty-state text, so the section never
        // collapses to just the hint and summary.
        AppCard(Modifier.fillMaxWidth()) {
            if (state.rows.isEmpty()) {
                Text(
                    text = ModelPackCopy.emptyState(),
                    style = t.caption.copy(color = c.secondaryText),
                )
            } else {
                // A divider goes only between rows. For example, three rows get two dividers, with
                // none above the first row or below the last.
                state.rows.forEachIndexed { index, row ->
                    if (index > 0) {
                        HorizontalDivider(color = c.divider)
                    }
                    PackRow(
                        row = row,
                        onDownload = onDownload,
                        onCancel = onCancel,
                        onDelete = onDelete,
                        onToggle = onToggle,
                    )
                }
            }
        }

        // The message and its leading spacer come as a pair, so no extra gap appears when the
        // message is null.
        state.message?.let { msg ->
            Spacer(Modifier.height(AppTheme.space.sm))
            Text(
                text = msg,
                style = t.caption.copy(color = c.accentInk),
            )
        }
    }

    // The dialog sits outside the Column and stays up as long as state.budgetReject is non-null.
    // Dismissing it only reports through the callbacks, and it disappears once the caller's state
    // drops budgetReject.
    state.budgetReject?.let { reject ->
        BudgetRejectDialog(
            ui = reject,
            onGoToRemove = onGoToRemove,
            onDismiss = onDismissBudgetReject,
        )
    }
}

/**
 * One pack: title (with the enable switch when installed), hint, and a status line
 * with the action that fits the row's status.
 */
@Composable
private fun PackRow(
    row: PackRowUi,
    onDownload: (String) -> Unit,
    onCancel: (String) -> Unit,
    onDelete: (String) -> Unit,
    onToggle: (String, Boolean) -> Unit,
) {
    val c = AppTheme.colors
    val t = AppTheme.texts
    // The status is held in a local val so the is-checks below can smart-cast it to read enabled
    // and progress.
    val status = row.status

    // The tag comes from the row id, so tests can find each pack's row on its own.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag(ModelPackTags.row(row.id))
            .padding(vertical = AppTheme.space.md),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = row.title,
                modifier = Modifier.weight(1f),
                style = t.cardTitle,
            )
            // Only installed packs show the switch. In every other status the title has the full
            // row width to itself.
            if (status is PackRowStatus.Installed) {
                // The switch shows status.enabled and passes the requested value to onToggle. It
                // changes only when the caller's state changes.
                Switch(
                    checked = status.enabled,
                    onCheckedChange = { onToggle(row.id, it) },
                    colors = packSwitchColors(),
                    thumbContent = null,
                    modifier = Modifier.testTag(ModelPackTags.toggle(row.id)),
                )
            }
        }
        Spacer(Modifier.height(AppTheme.space.xs))
        Text(
            text = row.hint,
            style = t.caption.copy(color = c.secondaryText),
        )
        Spacer(Modifier.height(AppTheme.space.sm))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Each status sets both the status text and which of the callbacks this row can
            // trigger.
            when (status) {
                PackRowStatus.Planned -> {
                    // A non-null statusLine replaces the default planned badge. No action is
                    // offered for planned packs.
                    Text(
                        text = row.statusLine ?: ModelPackCopy.plannedBadge(),
                        modifier = Modifier.weight(1f),
                        style = t.caption.copy(color = c.secondaryText),
                    )
                }
                PackRowStatus.NotInstalled -> {
                    // There is no status text here, so this weighted spacer pushes the download
                    // button to the row's end.
                    Spacer(Modifier.weight(1f))
                    PackActionButton(
                        label = ModelPackCopy.actionDownload(),
                        tag = ModelPackTags.download(row.id),
                        onClick = { onDownload(row.id) },
                    )
                }
                is PackRowStatus.Downloading -> {
                    // The progress value is turned into text by ModelPackCopy. This code does not
                    // scale or clamp it.
                    Text(
                        text = ModelPackCopy.downloadProgress(status.progress),
                        modifier = Modifier.weight(1f),
                        style = t.caption.copy(color = c.accentInk),
                    )
                    PackActionButton(
                        label = ModelPackCopy.actionCancel(),
                        tag = ModelPackTags.cancel(row.id),
                        onClick = { onCancel(row.id) },
                    )
                }
                // Verifying shows no button, so no download, cancel or delete can start while
                // verification runs.
                PackRowStatus.Verifying -> {
                    Text(
                        text = ModelPackCopy.verifying(),
                        style = t.caption.copy(color = c.accentInk),
                    )
                }
                is PackRowStatus.Installed -> {
                    // A non-null statusLine takes precedence over the installed-size text built
                    // from row.sizeBytes.
                    Text(
                        text = row.statusLine ?: ModelPackCopy.installedSize(row.sizeBytes),
                        modifier = Modifier.weight(1f),
                        style = t.caption.copy(color = c.secondaryText),
                    )
                    // Delete is the only action drawn with the danger tint.
                    PackActionButton(
                        label = ModelPackCopy.actionDelete(),
                        tag = ModelPackTags.delete(row.id),
                        onClick = { onDelete(row.id) },
                        danger = true,
                    )
                }
                PackRowStatus.Corrupt -> {
                    Text(
                        text = ModelPackCopy.corrupt(),
                        modifier = Modifier.weight(1f),
                        style = t.caption.copy(color = c.warningInk),
                    )
                    // Redownload calls the same onDownload callback as a first download. Only its
                    // label and test tag differ.
                    PackActionButton(
                        label = ModelPackCopy.actionRedownload(),
                        tag = ModelPackTags.redownload(row.id),
                        onClick = { onDownload(row.id) },
                    )
                }
            }
        }
    }
}

/** Text button for a row action; [danger] tints the label with the warning color. */
@Composable
private fun PackActionButton(
    label: String,
    tag: String,
    onClick: () -> Unit,
    danger: Boolean = false,
) {
    val c = AppTheme.colors
    // minimumInteractiveComponentSize keeps the tap target at least the Material minimum, even
    // when the label is short.
    TextButton(
        onClick = onClick,
        modifier = Modifier
            .minimumInteractiveComponentSize()
            .testTag(tag),
        content = { Text(label, style = AppTheme.texts.aux.copy(color = if (danger) c.warningInk else c.accentInk)) },
    )
}

/**
 * Budget reject dialog: title and body from the state. With a removalId the confirm button
 * goes to removing that pack, otherwise it only acknowledges; both close the dialog.
 */
@Composable
private fun BudgetRejectDialog(
    ui: BudgetRejectUi,
    onGoToRemove: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The id is copied to a local so the lambda and the label choice both read the same value.
    val removeId = ui.removalId
    // Confirm first calls onGoToRemove, only when there is a removal id, and then always calls
    // onDismiss. So the caller hears about the removal before the dialog is reported closed.
    val onConfirm = {
        removeId?.let { onGoToRemove(it) }
        onDismiss()
    }
    ConfirmDialog(
        title = ui.title,
        body = ui.body,
        confirmLabel = if (removeId != null) {
            ModelPackCopy.actionGoUninstall()
        } else {
            ModelPackCopy.actionKnown()
        },
        danger = false,
        onConfirm = onConfirm,
        onDismiss = onDismiss,
    )
}

/**
 * Builds the colors for the pack switch. The thumb uses the card color in both states. The track
 * and border are the accent color when on and the divider color when off, so the border always
 * matches the track.
 */
@Composable
private fun packSwitchColors(): SwitchColors {
    val c = AppTheme.colors
    return SwitchDefaults.colors(
        checkedThumbColor = c.card,
        checkedTrackColor = c.accentInk,
        checkedBorderColor = c.accentInk,
        uncheckedThumbColor = c.card,
        uncheckedTrackColor = c.divider,
        uncheckedBorderColor = c.divider,
    )
}
