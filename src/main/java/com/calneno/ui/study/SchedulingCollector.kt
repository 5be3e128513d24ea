package com.calneno.ui.study

import com.calneno.data.AppSettings
import java.time.LocalDate
import kotlinx.coroutines.flow.FlowCollector

/**
 * 設定 Flow を購読し、全科目既定 (subject = null) の [Scheduling] を [StudyViewModel._scheduling] へ反映する。
 */
internal class SchedulingCollector(private val viewModel: StudyViewModel) : FlowCollector<AppSettings> {
    override suspend fun emit(value: AppSettings) {
        // The date is taken on each settings emission, so the scheduling reflects the day of the
        // latest change.
        val today = LocalDate.now()
        viewModel._scheduling.value = schedulingForSubject(value, subject = null, today)
    }
}
