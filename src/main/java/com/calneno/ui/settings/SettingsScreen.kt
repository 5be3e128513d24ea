/*
 * Builds the settings page as a scrolling column of Section cards. Every card reads the same
 * AppSettings snapshot s and writes changes back through SettingsViewModel setters or small setter
 * objects. The page also hosts a CalibrateViewModel from a factory. Its adopt and restore actions,
 * like the debug log seeding, run on a coroutine scope that is cancelled when the page leaves
 * composition. Two pieces of local state steer the page: editingExam switches between the add
 * button and ExamEditorForm, and notice shows the latest feedback line. TileRow, SwitchRow,
 * Section and ErrorLine give each card the same layout.
 */
package com.calneno.ui.settings

import android.app.Application
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.calneno.data.AppSettings
import com.calneno.data.Disclaimer
import com.calneno.data.memory.ExamEntry
import com.calneno.data.memory.ReviewStrictness
import com.calneno.optimize.ParamSnapshot
import com.calneno.ui.components.AppButton
import com.calneno.ui.components.AppCard
import com.calneno.ui.components.AppTextField
import com.calneno.ui.components.PageHeader
import com.calneno.ui.optimize.CalibrateViewModel
import com.calneno.ui.optimize.CalibrationCard
import com.calneno.ui.optimize.snapshotRowLabel
import com.calneno.ui.theme.AppTheme
import kotlinx.coroutines.launch
import java.time.LocalDate
import kotlin.math.roundToInt

/**
 * mapOf keeps insertion order, so the tiles appear in exactly this order.
 */
private val STRICTNESS_LABELS = mapOf(
    ReviewStrictness.AUTO to "自动",
    ReviewStrictness.RELAXED to "宽松",
    ReviewStrictness.STANDARD to "标准",
    ReviewStrictness.STRICT to "严格",
)
/**
 * A stored goal that is not in this list leaves no tile selected.
 */
private val DAILY_GOALS = listOf(10, 20, 30, 50)
/**
 * A value of 0 or less is labelled 不限时 in the tile row.
 */
private val MOCK_LIMITS = listOf(0, 60, 90, 120, 180)

/** A snapshot as text to paste into an issue: engine, time, sample size, loss, then the 21 weights. */
internal fun snapshotExportText(snap: ParamSnapshot): String =
    "CalneNo FSRS ${snap.engineVer} · ${snapshotRowLabel(snap)}\n${snap.params}"

/** 设置页：复习、学习方式、考试、模拟卷计时、FSRS 校准、本地模型与使用须知。 */
@Composable
fun SettingsScreen(viewModel: SettingsViewModel, onBack: () -> Unit) {
    val colors = AppTheme.colors
    val texts = AppTheme.texts
    // The State object is kept as well as its value because SettingsChoiceRow takes the State
    // itself.
    val settingsState = viewModel.settings.collectAsStateWithLifecycle()
    val s = settingsState.value
    val ratingCount by viewModel.ratingCount.collectAsStateWithLifecycle()
    val snapshots by viewModel.snapshots.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // viewModel() returns the same instance across recompositions for the current
    // ViewModelStoreOwner, so calibration progress is not lost.
    val calibrateVm: CalibrateViewModel =
        viewModel(factory = CalibrateViewModel.Companion.Factory(context.applicationContext as Application))
    val calibrateState by calibrateVm.ui.collectAsStateWithLifecycle()
    val clipboard = LocalClipboardManager.current
    // Coroutines launched here are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // null: no editor; -1: a new exam; otherwise the index being edited.
    var editingExam by remember { mutableStateOf<Int?>(null) }
    // The notice is kept with remember only, so it is lost when the composition is recreated.
    var notice by remember { mutableStateOf<String?>(null) }
    // Runs once each time the page enters composition.
    LaunchedEffect(Unit) { viewModel.refreshCalibrationData() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = AppTheme.space.pageH),
        verticalArrangement = Arrangement.spacedBy(AppTheme.space.md),
    ) {
        Spacer(Modifier.height(AppTheme.space.xs))
        PageHeader("设置", onBack)

        Section("复习") {
            Text("复习严格度", style = texts.aux)
            // A tile is selected when its map key equals the stored strictness.
            TileRow(STRICTNESS_LABELS.entries.toList(), { it.value }, { it.key == s.reviewStrictness }) {
                viewModel.setReviewStrictness(it.key)
            }
            Text(
                "自动 = 离考试越近要求越高；其余三档固定基准，考试冲刺仍会叠加。",
                style = texts.caption.copy(color = colors.secondaryText),
            )
            Text("排期内核", style = texts.aux)
            // The setter is remembered per view model, so each recomposition passes the same
            // instance.
            val kernelSetter = remember(viewModel) { SchedulingKernelSetter(viewModel) }
            // Each pair is the stored kernel value and its label. For example, a stored HALF_LIFE
            // selects the 半衰期 tile.
            TileRow(listOf("FSRS" to "FSRS", "HALF_LIFE" to "半衰期"), { it.second }, { it.first == s.schedulingKernel }) {
                kernelSetter(it.first)
            }
            Text("每日新词目标", style = texts.aux)
            TileRow(DAILY_GOALS, { "$it 个" }, { it == s.dailyWordGoal }) { viewModel.setDailyWordGoal(it) }
        }

        Section("学习方式") {
            // Three switches use remembered setter objects and two use function references. Either
            // way, each switch writes through the view model.
            SwitchRow("交错练习", s.interleavingEnabled, remember(viewModel) { InterleavingEnabledSetter(viewModel) })
            SwitchRow("语义交错", s.semanticInterleaveEnabled, remember(viewModel) { SemanticInterleaveEnabledSetter(viewModel) })
            SwitchRow("答题前标信心", s.confidenceEnabled, remember(viewModel) { ConfidenceEnabledSetter(viewModel) })
            SwitchRow("允许补打卡", s.makeupAllowed, viewModel::setMakeupAllowed)
            SwitchRow("减少动效", s.reduceMotion, viewModel::setReduceMotion)
        }

        Section("考试") {
            if (s.examList.isEmpty()) {
                Text("还没有登记考试。", style = texts.caption.copy(color = colors.secondaryText))
            }
            // The list index names the exam for editing, for deletion and for the test tags.
            // Deleting an exam shifts the indices of every exam after it.
            s.examList.forEachIndexed { i, exam ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("${exam.name} · ${LocalDate.ofEpochDay(exam.epochDay)}", style = texts.body)
                        // The sprint share is rounded to a whole percent, so an rSprint of 0.855
                        // shows as 86%. The subjects part is added only when the list is not
                        // empty.
                        Text(
                            "冲刺保留 ${(exam.rSprint * 100).roundToInt()}% · 提前 ${exam.windowDays} 天" +
                                exam.subjects.takeIf { it.isNotEmpty() }?.let { " · ${examSubjectsToText(it)}" }.orEmpty(),
                            style = texts.caption.copy(color = colors.secondaryText),
                        )
                    }
                    TextButton(onClick = { editingExam = i }, Modifier.testTag("exam_edit_$i")) {
                        Text("编辑", color = colors.accentInk)
                    }
                    TextButton(onClick = { viewModel.removeExam(i) }, Modifier.testTag("exam_delete_$i")) {
                        Text("删除", color = colors.warningInk)
                    }
                }
            }
            // Copying the value into a local allows the smart cast to Int.
            val editing = editingExam
            if (editing == null) {
                AppButton(text = "添加考试", onClick = { editingExam = -1 }, secondary = true)
            } else {
                ExamEditorForm(
                    initial = s.examList.getOrNull(editing),
                    onSave = { exam ->
                        viewModel.saveExam(editing.takeIf { it >= 0 }, exam)
                        editingExam = null
                    },
                    onCancel = { editingExam = null },
                )
            }
        }

        Section("模拟卷计时") {
            // Options of 0 or less read 不限时 and the others read as minutes. A tile is selected
            // when it equals the stored limit.
            TileRow(MOCK_LIMITS, { if (it <= 0) "不限时" else "$it 分钟" }, { it == s.mockTimeLimitMin }) {
                viewModel.setMockTimeLimitMin(it)
            }
            Text("暂停时", style = texts.aux)
            SettingsChoiceRow(viewModel, settingsState)
            // The hint depends on both the time limit and whether pause counts as time, so
            // changing either one updates it.
            Text(mockTimingHint(s.mockTimeLimitMin, s.examPauseCountsTime), style = texts.caption.copy(color = colors.secondaryText))
        }

        Section("FSRS 个性化") {
            CalibrationCard(
                state = calibrateState,
                ratingCount = ratingCount,
                snapshots = snapshots,
                onCalibrate = { calibrateVm.start() },
                onAdopt = { scope.launch { adoptCalibrationAndRefresh(calibrateVm, viewModel) } },
                onRestoreDefault = {
                    scope.launch {
                        // Each suspend call finishes before the notice line below it is set. If
                        // the scope is cancelled first, the notice never appears.
                        restoreCalibrationDefaultsAndRefresh(calibrateVm, viewModel)
                        notice = "已恢复默认参数"
                    }
                },
                onExport = {
                    clipboard.setText(AnnotatedString(snapshotExportText(it)))
                    notice = "快照参数已复制，可直接粘贴"
                },
            )
            // Shows the last message set by restore, export or seeding. It is replaced by the next
            // one and never cleared.
            notice?.let { Text(it, style = texts.caption.copy(color = colors.accentInk)) }
            // The background dry-run report is shown only when settings hold one.
            s.lastCalibrateReport?.let {
                Text("后台干跑：$it", style = texts.caption.copy(color = colors.secondaryText))
            }
            TextButton(onClick = {
                scope.launch {
                    // The first notice shows while the seeding is still running, and the second
                    // replaces it once the seeding returns.
                    notice = "正在生成模拟复习记录…"
                    seedReviewLogsAndRefresh(context, viewModel)
                    notice = "已生成模拟复习记录"
                }
            }) { Text("调试：生成模拟复习记录", color = colors.secondaryText) }
        }

        Section("本地模型") { ModelPackSettingsEntry() }

        Section("使用须知") {
            // Each disclaimer paragraph is its own caption, followed by the repository address
            // from Disclaimer.
            Disclaimer.paragraphs.forEach { Text(it, style = texts.caption.copy(color = colors.secondaryText)) }
            Text("项目仓库：${Disclaimer.REPO_URL}", style = texts.caption.copy(color = colors.secondaryText))
        }
        Spacer(Modifier.height(AppTheme.space.xl))
    }
}

/**
 * The title sits outside the card, so inside the parent column the title and the card are two
 * children with md spacing between them. The section content is stacked with sm spacing.
 */
@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
    Text(title, style = AppTheme.texts.cardTitle)
    AppCard(Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(AppTheme.space.sm)) { content() }
    }
}

/**
 * Every tile has weight 1, so the row is split into equal widths. selectableGroup marks the tiles
 * as a single-choice group for accessibility.
 */
@Composable
private fun <T> TileRow(options: List<T>, label: (T) -> String, selected: (T) -> Boolean, onPick: (T) -> Unit) {
    Row(Modifier.selectableGroup(), horizontalArrangement = Arrangement.spacedBy(AppTheme.space.sm)) {
        options.forEach { option ->
            ChoiceTile(label(option), selected(option), { onPick(option) }, Modifier.weight(1f))
        }
    }
}

/**
 * The switch's test tag is built from the label, so labels must be unique for tests to find each
 * switch.
 */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, style = AppTheme.texts.body, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange, modifier = Modifier.testTag("switch_$label"))
    }
}

/** Add / edit form for one exam; each field shows its own error from [validateExamDraft] after a save try. */
@Composable
private fun ExamEditorForm(initial: ExamEntry?, onSave: (ExamEntry) -> Unit, onCancel: () -> Unit) {
    val colors = AppTheme.colors
    val texts = AppTheme.texts
    // These fields are remembered without keys, so they are filled from initial only once, when
    // the form first enters composition.
    var name by remember { mutableStateOf(initial?.name.orEmpty()) }
    // An existing exam's date is shown in ISO form, e.g. 2026-12-19, which is also the format the
    // placeholder suggests.
    var date by remember { mutableStateOf(initial?.let { LocalDate.ofEpochDay(it.epochDay).toString() }.orEmpty()) }
    var subjects by remember { mutableStateOf(initial?.let { examSubjectsToText(it.subjects) }.orEmpty()) }
    // The sprint share is edited as a whole percent, starting from the exam's value or
    // ExamEntry.DEFAULT_R_SPRINT.
    var sprint by remember {
        mutableStateOf(((initial?.rSprint ?: ExamEntry.DEFAULT_R_SPRINT) * 100).roundToInt().toString())
    }
    var window by remember { mutableStateOf((initial?.windowDays ?: ExamEntry.DEFAULT_WINDOW_DAYS).toString()) }
    // Errors stay hidden until the first save press. After that they update as the user types.
    var tried by remember { mutableStateOf(false) }
    // The validation is run again on every recomposition. Only the date, sprint and window fields
    // are checked here.
    val error = validateExamDraft(date, sprint, window)

    AppTextField(name, { name = it }, Modifier.testTag("exam_name"), placeholder = ExamEntry.DEFAULT_NAME, label = "名称")
    AppTextField(date, { date = it }, Modifier.testTag("exam_date"), placeholder = "2026-12-19", label = "日期")
    if (tried) ErrorLine(error.date)
    AppTextField(subjects, { subjects = it }, Modifier.testTag("exam_subjects"), placeholder = "数学、英语", label = "科目（可不填）")
    AppTextField(sprint, { sprint = it }, Modifier.testTag("exam_sprint"), label = "冲刺保留（%）")
    if (tried) ErrorLine(error.sprint)
    AppTextField(window, { window = it }, Modifier.testTag("exam_window"), label = "提前几天开始冲刺")
    if (tried) ErrorLine(error.window)
    // The ramp hint appears only when the window parses as an Int inside EXAM_WINDOW_RANGE.
    window.trim().toIntOrNull()?.takeIf { it in AppSettings.EXAM_WINDOW_RANGE }?.let {
        Text(rampHint(it), style = texts.caption.copy(color = colors.secondaryText))
    }
    Row(horizontalArrangement = Arrangement.spacedBy(AppTheme.space.sm)) {
        // onSave runs only when examFromDraft returns an exam. The fallback is the exam being
        // edited, or else a default-named entry with epoch day 0.
        AppButton(
            text = "保存考试",
            onClick = {
                tried = true
                examFromDraft(
                    name, date, examSubjectsFromText(subjects), sprint, window,
                    fallback = initial ?: ExamEntry(ExamEntry.DEFAULT_NAME, 0L),
                )?.let(onSave)
            },
            modifier = Modifier.weight(1f),
        )
        AppButton(text = "取消", onClick = onCancel, modifier = Modifier.weight(1f), secondary = true)
    }
}

@Composable
private fun ErrorLine(message: String?) {
    // A null message renders nothing, so fields without an error take no space.
    if (message != null) Text(message, style = AppTheme.texts.caption.copy(color = AppTheme.colors.warningInk))
}
