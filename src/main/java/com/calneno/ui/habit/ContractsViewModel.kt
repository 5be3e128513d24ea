package com.calneno.ui.habit

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calneno.CalneNoApp
import com.calneno.data.entity.CheckIn
import com.calneno.data.entity.Contract
import com.calneno.data.entity.Habit
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import java.time.LocalDate

/** A contract with its habit's name and the days checked toward it. */
data class ContractUi(val contract: Contract, val habitName: String, val completedCount: Int) {
    val reached: Boolean get() = completedCount >= contract.goalCount
}

/** Days the contract's habit was checked from the day it was made through its target date. */
fun contractProgress(contract: Contract, checkIns: List<CheckIn>): Int =
    checkIns.filter { it.habitId == contract.habitId && it.date >= contract.startDate && it.date <= contract.targetDate }
        .map { it.date }.distinct().size

/** Contracts: promises to check a habit in a number of days by a target date. */
class ContractsViewModel(application: Application) : AndroidViewModel(application) {
    private val container = (application as CalneNoApp).container
    private val dao = container.database.contractDao()
    private val habitRepository = container.habitRepository

    /** The habits a new contract can name. */
    val habits: StateFlow<List<Habit>> = habitRepository.observeAll().map { all -> all.filterNot { it.archived } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val contracts: StateFlow<List<ContractUi>> =
        combine(dao.observeAll(), habitRepository.observeAll(), habitRepository.observeAllCheckIns()) { contracts, habits, checkIns ->
            contracts.map { c ->
                ContractUi(c, habits.firstOrNull { it.id == c.habitId }?.name.orEmpty(), contractProgress(c, checkIns))
            }
        }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    fun create(habitId: Long, promiseText: String, goalCount: Int, targetDate: LocalDate) = viewModelScope.launch {
        dao.insert(
            Contract(
                habitId = habitId,
                promiseText = promiseText.trim(),
                goalCount = goalCount,
                startDate = LocalDate.now().toString(),
                targetDate = targetDate.toString(),
            )
        )
    }

    /** The ritual of a reached contract is shown once. */
    fun markCelebrated(contract: Contract) = viewModelScope.launch {
        dao.update(contract.copy(completedAt = System.currentTimeMillis()))
    }
}
