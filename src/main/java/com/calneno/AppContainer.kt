/*
 * Builds the app's Room database once and wires the repositories to it; the settings and
 * review-log repositories get single DAOs and the others the whole database, and a native FSRS
 * trainer is added. CalneNoApp creates one instance in onCreate, so every screen shares these
 * objects.
 */
package com.calneno

import android.content.Context
import com.calneno.data.AppDatabase
import com.calneno.data.repository.HabitRepository
import com.calneno.data.repository.MistakeRepository
import com.calneno.data.repository.QuestionRepository
import com.calneno.data.repository.ReviewLogRepository
import com.calneno.data.repository.SettingsRepository
import com.calneno.optimize.FsrsTrainer
import com.calneno.optimize.NativeFsrsTrainer

/** Creates the app's shared objects once: the database, the repositories and the trainer. */
class AppContainer(context: Context) {
    /**
     * Declared first because the repository initializers below read it, and properties initialize
     * in order.
     */
    val database: AppDatabase = AppDatabase.build(context)
    val settingsRepository = SettingsRepository(database.appSettingDao())
    val reviewLogRepository = ReviewLogRepository(database.reviewLogDao())
    val habitRepository = HabitRepository(database)
    val mistakeRepository = MistakeRepository(database)
    val questionRepository = QuestionRepository(database)
    val fsrsTrainer: FsrsTrainer = NativeFsrsTrainer()
}
