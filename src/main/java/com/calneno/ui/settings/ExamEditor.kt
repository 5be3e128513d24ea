/*
 * Parses and validates the exam settings form, builds an ExamEntry from it and supplies hint text
 * for the form. Subject text is split into a bounded list and joined back with one separator.
 * validateExamDraft checks the date, sprint retention and window days independently against the
 * AppSettings ranges. examFromDraft builds an entry only after that validation reports no error.
 */
package com.calneno.ui.settings

import com.calneno.data.AppSettings
import com.calneno.data.memory.ExamEntry
import java.time.LocalDate

/**
 * examSubjectsFromText truncates to SUBJECT_MAX_LEN before the case-insensitive dedup, so names
 * sharing their first 20 characters collapse into one. The count cap is applied after dedup.
 * distinctBy keeps the first spelling: "Math, math；物理" gives [Math, 物理].
 */
private const val SUBJECT_MAX_COUNT = 8
private const val SUBJECT_MAX_LEN = 20

/** 把科目文本拆成列表：按常见分隔符切开，去空、截断、忽略大小写去重，最多保留若干个。 */
fun examSubjectsFromText(raw: String): List<String> =
    raw.split(',', '，', '、', ' ', '\n', '\t', ';', '；')
        .map(String::trim)
        .filter(String::isNotEmpty)
        .map { it.take(SUBJECT_MAX_LEN) }
        .distinctBy { it.lowercase() }
        .take(SUBJECT_MAX_COUNT)

/**
 * 、 is one of examSubjectsFromText's separators, so the joined text can be split back into a list.
 */
fun examSubjectsToText(subjects: List<String>): String = subjects.joinToString("、")

/**
 * 冲刺保留既可以填 80，也可以填 0.8——两种口味都认，免得让人对着百分号犯糊涂。
 */
private fun parseSprint(raw: String): Double? {
    val n = raw.trim().toDoubleOrNull() ?: return null
    // Values up to 1.0 are read as fractions and larger ones as percentages: "80" gives 0.8, "0.8"
    // stays 0.8, and "1" stays 1.0.
    return if (n <= 1.0) n else n / 100.0
}

/** 每格一条报错，不去拼"日期和冲刺保留都不对"。 */
fun validateExamDraft(dateText: String, sprintText: String, windowText: String): ExamDraftError {
    // A blank date and an unparseable date both become null and get the format message.
    // LocalDate.parse expects ISO yyyy-MM-dd.
    val date = dateText.trim().takeIf(String::isNotEmpty)
        ?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
    val dateErr = when {
        date == null -> "按 2026-12-19 这样的 yyyy-MM-dd 填"
        // The range is held in epoch days, so its ends are turned back into dates for the message.
        date.toEpochDay() !in AppSettings.EXAM_DAY_RANGE ->
            "日期要在 ${LocalDate.ofEpochDay(AppSettings.EXAM_DAY_RANGE.first)} 到 " +
                "${LocalDate.ofEpochDay(AppSettings.EXAM_DAY_RANGE.last)} 之间"
        else -> null
    }
    val sprint = parseSprint(sprintText)
    val sprintErr = when {
        sprint == null -> "填 50 到 99 之间的数，或 0.5 到 0.99 之间的小数"
        sprint !in AppSettings.EXAM_SPRINT_RANGE -> "冲刺保留要在 50% 到 99% 之间"
        else -> null
    }
    // The window must be a whole number: "3.5" fails toIntOrNull and gets the integer message.
    val window = windowText.trim().toIntOrNull()
    val windowErr = when {
        window == null -> "提前多少天开始冲刺，填整数（0=只在考试当天）"
        window !in AppSettings.EXAM_WINDOW_RANGE ->
            "提前的天数要在 0 到 ${AppSettings.EXAM_WINDOW_RANGE.last} 之间"
        else -> null
    }
    // All three fields are checked even when an earlier one fails, so the form can show every
    // error at once.
    return ExamDraftError(dateErr, sprintErr, windowErr)
}

/**
 * 把表单草稿拼成一条 ExamEntry；校验不过给 null。名称截到 40 字，空白时用"考试"。
 */
fun examFromDraft(
    name: String,
    dateText: String,
    subjects: List<String>,
    sprintText: String,
    windowText: String,
    fallback: ExamEntry,
): ExamEntry? {
    if (validateExamDraft(dateText, sprintText, windowText).hasError) return null
    // This parse follows a validation that already accepted the same trimmed text.
    val epochDay = LocalDate.parse(dateText.trim()).toEpochDay()
    return ExamEntry(
        name = name.trim().take(40).ifBlank { ExamEntry.DEFAULT_NAME },
        epochDay = epochDay,
        subjects = subjects,
        rSprint = parseSprint(sprintText) ?: fallback.rSprint,
        windowDays = windowText.trim().toIntOrNull() ?: fallback.windowDays,
    )
}

/** 冲刺窗口的一行说明文字。 */
fun rampHint(windowDays: Int): String =
    "考前 $windowDays 天内，这科卡片的目标保留率线性提到冲刺值；复习量会涨，曲线里能看到涌量。"

/** 模拟卷计时方式的一行说明。 */
fun mockTimingHint(limitMin: Int, pauseCounts: Boolean): String {
    // Any limit of zero or less means untimed. Otherwise pauseCounts chooses whether paused time
    // still counts: 90 with false gives a 90-minute limit during which pausing stops the clock.
    val timing = if (limitMin <= 0) "这套卷不限时"
    else "定时 $limitMin 分钟，暂停" + (if (pauseCounts) "也照常" else "不照常") + "计时"
    return timing + "。超时未答的题进待批改队列。"
}
