/*
 * Shows every contract with its habit's name, progress and a status pill, and below them a form
 * for a new contract. It also opens the achievement dialog for the first reached contract that has
 * no completedAt yet. Both lists come from state flows on ContractsViewModel. The form fields are
 * remembered strings that are parsed again on each recomposition into goalCount and targetDate,
 * and those parsed values decide whether the button is enabled. Dismissing the dialog calls
 * markCelebrated, which stores completedAt. Once the contracts flow reflects that, the dialog
 * passes to the next uncelebrated reached contract or closes.
 */
package com.calneno.ui.habit

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.calneno.data.entity.Contract
import com.calneno.ui.components.AppButton
import com.calneno.ui.components.PageHeader
import com.calneno.ui.components.AppCard
import com.calneno.ui.components.AppPill
import com.calneno.ui.components.AppTextField
import com.calneno.ui.theme.AppTheme
import java.time.LocalDate

/** The ritual's signature: when the contract was made and its target date. */
fun contractRitualSignatureLine(contract: Contract): String = "立约于 ${contract.startDate} · 约定 ${contract.targetDate} 前完成"

/** 契约：为习惯立下次数与期限的约定，看进度；达成时展示达成仪式。 */
@Composable
fun ContractsScreen(model: ContractsViewModel, onBack: () -> Unit) {
    val colors = AppTheme.colors
    val texts = AppTheme.texts
    val contracts by model.contracts.collectAsStateWithLifecycle()
    val habits by model.habits.collectAsStateWithLifecycle()
    // Null until a habit pill is tapped, and while null the create button stays disabled.
    var habitId by remember { mutableStateOf<Long?>(null) }
    var promise by remember { mutableStateOf("") }
    // The defaults pre-fill the form with a goal of 21 and a target date 30 days from today,
    // written as yyyy-MM-dd.
    var goal by remember { mutableStateOf("21") }
    var target by remember { mutableStateOf(LocalDate.now().plusDays(30).toString()) }
    // Any text that is not an ISO yyyy-MM-dd date gives null. The trim lets surrounding spaces
    // through.
    val targetDate = runCatching { LocalDate.parse(target.trim()) }.getOrNull()
    // Zero, negative or non-numeric input gives null, so "0", "-3" and "abc" all disable the
    // button, while " 21 " gives 21.
    val goalCount = goal.trim().toIntOrNull()?.takeIf { it > 0 }
    // Today is kept as an ISO string so it can be compared directly with the stored targetDate
    // string. Zero-padded yyyy-MM-dd strings sort in the same order as the dates.
    val today = LocalDate.now().toString()

    LazyColumn(
        Modifier.fillMaxSize().padding(horizontal = AppTheme.space.pageH),
        verticalArrangement = Arrangement.spacedBy(AppTheme.space.sm),
    ) {
        item {
            PageHeader("契约", onBack)
        }
        // Keying rows by contract id keeps each card's identity when the list re-emits.
        items(contracts, key = { it.contract.id }) { c ->
            AppCard(Modifier.fillMaxWidth()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(c.habitName, Modifier.weight(1f), style = texts.cardTitle)
                    // Reached is checked first, so a contract met after its deadline still shows
                    // as reached. Expired needs the target date to be strictly before today, which
                    // means the target day itself still counts as in progress.
                    when {
                        c.reached -> AppPill(colors.successSoft, colors.successInk, "已达成")
                        c.contract.targetDate < today -> AppPill(colors.warningSoft, colors.warningInk, "已过期")
                        else -> AppPill(colors.accentSoft, colors.accentInk, "进行中")
                    }
                }
                // A blank promise leaves out the quoted line completely.
                if (c.contract.promiseText.isNotBlank()) Text("「${c.contract.promiseText}」", style = texts.body)
                // The count can go above the goal, for example 25/21, because progress counts
                // every distinct checked day up to the target date.
                Text("进度 ${c.completedCount}/${c.contract.goalCount} 次 · 期限 ${c.contract.targetDate}", style = texts.aux)
            }
        }
        item {
            AppCard(Modifier.fillMaxWidth()) {
                Text("立新契约", style = texts.cardTitle)
                LazyRow(horizontalArrangement = Arrangement.spacedBy(AppTheme.space.sm)) {
                    // The selected habit is drawn in the solid accent colors, and tapping a pill
                    // replaces the selection.
                    items(habits, key = { it.id }) { h ->
                        AppPill(
                            container = if (h.id == habitId) colors.accent else colors.accentSoft,
                            ink = if (h.id == habitId) colors.onAccent else colors.accentInk,
                            label = h.name,
                            modifier = Modifier.clickable { habitId = h.id },
                        )
                    }
                }
                AppTextField(promise, { promise = it }, label = "承诺", placeholder = "例如：每天读书半小时")
                AppTextField(goal, { goal = it }, label = "目标次数")
                AppTextField(target, { target = it }, label = "目标日期", placeholder = "yyyy-MM-dd")
                AppButton(
                    "立约",
                    {
                        // The non-null assertions depend on the enabled condition below, which
                        // allows a tap only when all three values parsed.
                        model.create(habitId!!, promise, goalCount!!, targetDate!!)
                        // Only the promise text is cleared, so the habit, goal and date stay
                        // filled for another contract.
                        promise = ""
                    },
                    enabled = habitId != null && goalCount != null && targetDate != null,
                )
            }
        }
    }

    // The first reached contract not yet celebrated gets the ritual.
    contracts.firstOrNull { it.reached && it.contract.completedAt == null }?.let { c ->
        ContractRitualDialog(
            contract = c.contract,
            habitName = c.habitName,
            completedCount = c.completedCount,
            positionLine = "这是你达成的第 ${contracts.count { it.contract.completedAt != null } + 1} 份契约",
            onDismiss = { model.markCelebrated(c.contract) },
        )
    }
}
