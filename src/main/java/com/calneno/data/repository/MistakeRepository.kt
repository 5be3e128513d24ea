package com.calneno.data.repository

import com.calneno.data.AppDatabase
import com.calneno.data.entity.Mistake
import kotlinx.coroutines.flow.Flow

/** The mistake notebook: the list, the detail and the capture read and write here. */
class MistakeRepository(database: AppDatabase) {
    private val dao = database.mistakeDao()

    val unfinished: Flow<List<Mistake>> = dao.observeByMastered(false)
    val mastered: Flow<List<Mistake>> = dao.observeByMastered(true)

    /** Emits null once the mistake is gone. */
    fun observeById(id: Long): Flow<Mistake?> = dao.observeById(id)

    suspend fun getById(id: Long): Mistake? = dao.getById(id)

    suspend fun insert(mistake: Mistake): Long = dao.insert(mistake)

    suspend fun update(mistake: Mistake) = dao.update(mistake)

    suspend fun delete(mistake: Mistake) = dao.delete(mistake)
}
