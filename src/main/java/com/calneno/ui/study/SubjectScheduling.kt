/*
 * Builds the Scheduling for one subject, or the all-subject default when subject is null, by
 * handing strictness, exam list and date to MemoryScheduler.forSubject. StudyViewModel calls it
 * with null settings to seed its state.
 */
package com.calneno.ui.study

import com.calneno.data.AppSettings
import com.calneno.data.memory.ExamEntry
import com.calneno.data.memory.MemoryScheduler
import com.calneno.data.memory.ReviewStrictness
import com.calneno.data.memory.Scheduling
import java.time.LocalDate

/**
 * 設定の厳密度と試験一覧から [subject] 向けの [Scheduling] を組み立てる。
 *
 * [settings] が null のときは既定の厳密度と空の試験一覧を使う。
 */
fun schedulingForSubject(
    settings: AppSettings?,
    subject: String?,
    today: LocalDate,
): Scheduling {
    val strictness: ReviewStrictness = settings?.reviewStrictness ?: AppSettings().reviewStrictness
    val exams: List<ExamEntry> = settings?.examList ?: emptyList()
    return MemoryScheduler.forSubject(
        strictness = strictness,
        exams = exams,
        subject = subject,
        today = today,
    )
}
