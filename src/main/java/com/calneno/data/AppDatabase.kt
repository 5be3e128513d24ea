/*
 * Declares the Room database of fifteen entities with one DAO accessor per table; Room generates
 * the implementation at build time. The schema is version 1 and build adds no migrations, so a
 * change to any entity's columns needs a higher version and a migration given to the builder, or
 * Room rejects the existing file when it opens it.
 */
package com.calneno.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.calneno.data.dao.AppSettingDao
import com.calneno.data.dao.BookDao
import com.calneno.data.dao.BookReviewDao
import com.calneno.data.dao.CheckInDao
import com.calneno.data.dao.ContractDao
import com.calneno.data.dao.ExcerptDao
import com.calneno.data.dao.HabitDao
import com.calneno.data.dao.MistakeDao
import com.calneno.data.dao.MockSessionDao
import com.calneno.data.dao.ParamSnapshotDao
import com.calneno.data.dao.PracticeDao
import com.calneno.data.dao.QuestionDao
import com.calneno.data.dao.ReviewLogDao
import com.calneno.data.dao.WordDao
import com.calneno.data.dao.WordListDao
import com.calneno.data.entity.AppSetting
import com.calneno.data.entity.Book
import com.calneno.data.entity.BookReview
import com.calneno.data.entity.CheckIn
import com.calneno.data.entity.Contract
import com.calneno.data.entity.Excerpt
import com.calneno.data.entity.Habit
import com.calneno.data.entity.Mistake
import com.calneno.data.entity.MockSession
import com.calneno.data.entity.PracticeRecord
import com.calneno.data.entity.Question
import com.calneno.data.entity.ReviewLog
import com.calneno.data.entity.Word
import com.calneno.data.entity.WordList
import com.calneno.optimize.ParamSnapshot

/**
 * With exportSchema false, no schema JSON is written at build time.
 */
@Database(
    entities = [
        Word::class, ReviewLog::class, Question::class, PracticeRecord::class, MockSession::class,
        WordList::class, Book::class, Excerpt::class, BookReview::class, Habit::class, CheckIn::class,
        Contract::class, Mistake::class, AppSetting::class, ParamSnapshot::class,
    ],
    version = 1,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    /**
     * Each accessor returns Room's generated implementation of that DAO, all bound to this
     * database instance.
     */
    abstract fun wordDao(): WordDao
    abstract fun reviewLogDao(): ReviewLogDao
    abstract fun questionDao(): QuestionDao
    abstract fun practiceDao(): PracticeDao
    abstract fun mockSessionDao(): MockSessionDao
    abstract fun wordListDao(): WordListDao
    abstract fun bookDao(): BookDao
    abstract fun excerptDao(): ExcerptDao
    abstract fun bookReviewDao(): BookReviewDao
    abstract fun habitDao(): HabitDao
    abstract fun checkInDao(): CheckInDao
    abstract fun contractDao(): ContractDao
    abstract fun mistakeDao(): MistakeDao
    abstract fun appSettingDao(): AppSettingDao
    /**
     * ParamSnapshot lives in the optimize package but is still a table of this database.
     */
    abstract fun paramSnapshotDao(): ParamSnapshotDao

    companion object {
        /**
         * Each call builds a new instance over the same calneno.db file, which is why AppContainer
         * calls it only once; the builder does not allow main-thread queries, so DAO calls must be
         * suspend functions, Flows or made off the main thread.
         */
        fun build(context: Context): AppDatabase =
            Room.databaseBuilder(context, AppDatabase::class.java, "calneno.db").build()
    }
}
