/*
 * Builds the app's navigation graph. AppNavHost turns the shared AppViewModels into one
 * destination helper per screen, each also given the nav controller. It then registers every route
 * constant with NavHost and declares typed arguments where a route carries them. Helpers are wired
 * in three ways: their content lambda is passed directly, they are called as helper(this, entry)
 * with the animation scope, or they are called through with(helper) { invoke(entry) }. A few
 * screens are composed inline instead. The study home is the start destination and navigates
 * onward with launchSingleTop.
 */
package com.calneno.ui.nav

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.calneno.ui.book.BookViewModel
import com.calneno.ui.bulkimport.ImportViewModel
import com.calneno.ui.habit.ContractsViewModel
import com.calneno.ui.habit.GlobalCalendarViewModel
import com.calneno.ui.habit.HabitCreateScreen
import com.calneno.ui.habit.HabitFocusScreen
import com.calneno.ui.habit.HabitViewModel
import com.calneno.ui.mistake.MistakeViewModel
import com.calneno.ui.settings.SettingsViewModel
import com.calneno.ui.stats.StatsViewModel
import com.calneno.ui.study.DictStoreViewModel
import com.calneno.ui.study.StudyHomeScreen
import com.calneno.ui.study.StudyViewModel

/** The view models of one activity, created once and handed to every destination. */
class AppViewModels(
    val study: StudyViewModel,
    val import: ImportViewModel,
    val dictStore: DictStoreViewModel,
    val book: BookViewModel,
    val habit: HabitViewModel,
    val globalCalendar: GlobalCalendarViewModel,
    val contracts: ContractsViewModel,
    val mistake: MistakeViewModel,
    val settings: SettingsViewModel,
    val stats: StatsViewModel,
)

/**
 * Declares a Long navigation argument with no default value. It is used for every id argument
 * below.
 */
private fun longArg(name: String) = navArgument(name) { type = NavType.LongType }

/** Registers every route of the *Routes objects with its destination; the study home is the start. */
@Composable
fun AppNavHost(navController: NavHostController, vm: AppViewModels) {
    // These helpers are plain values rather than remembered ones, so they are built again each
    // time AppNavHost recomposes.
    val wordList = WordListDestination(vm.study, vm.import, navController)
    val wordCreate = WordCreateRoute(vm.study, navController)
    val cards = CardStudyDestination(vm.study, navController)
    val quiz = QuizDestination(vm.study, vm.import, navController)
    val questionCreate = QuestionCreateRoute(vm.study, navController)
    val stats = StatsRoute(vm.stats, navController)
    val mockExam = MockExamDestination(vm.study, navController)
    val examResult = ExamResultRoute(vm.study, navController)
    val dictStore = DictStoreRoute(vm.dictStore, vm.import, navController)
    val paste = BulkPasteRoute(vm.import, navController)
    val preview = ImportPreviewRoute(vm.import, navController)
    val result = ImportResultRoute(vm.import, navController)
    val shelf = BookShelfDestination(vm.book, navController)
    val newBook = NewBookDestination(vm.book, navController)
    val bookDetail = BookDetailDestination(vm.book, navController)
    val bookEdit = BookEditDestination(vm.book, navController)
    val newExcerpt = NewExcerptDestination(vm.book, navController)
    val excerptEdit = ExcerptEditDestination(vm.book, navController)
    val newReview = NewReviewDestination(vm.book, navController)
    val reviewEdit = ReviewEditDestination(vm.book, navController)
    val excerptReview = ExcerptReviewComposable(vm.book, navController)
    val chapterTest = ChapterTestComposable(vm.book, navController)
    val habitList = HabitListRoute(vm.habit, navController)
    val habitCalendar = HabitCalendarComposable(vm.habit, navController)
    val globalCalendar = GlobalCalendarComposable(vm.globalCalendar, vm.habit, navController)
    val contracts = ContractsComposable(vm.contracts, navController)
    val organize = OrganizeComposable(vm.habit, navController)
    val mistakeList = MistakeListDestination(vm.mistake, navController)
    val capture = MistakeCaptureDestination(vm.mistake, navController)
    val mistakeDetail = MistakeDetailDestination(vm.mistake, navController)
    val settings = SettingsRoute(vm.settings, navController)
    // One shared lambda that pops a single back stack entry. It is used by the screens composed
    // inline here.
    val back: () -> Unit = { navController.popBackStack() }

    NavHost(navController, startDestination = StudyRoutes.HOME) {
        composable(StudyRoutes.HOME) {
            // launchSingleTop stops a second copy of a route being pushed when that route is
            // already on top, for example after a double tap on the same tile.
            StudyHomeScreen(vm.study, onNavigate = { route -> navController.navigate(route) { launchSingleTop = true } })
        }
        // The helper's content lambda is handed over unchanged, so it receives the animated
        // content scope and the back stack entry directly.
        composable(StudyRoutes.WORDS, content = wordList.content)
        // Here the helper is invoked with the animated content scope (this) and the back stack
        // entry.
        composable(StudyRoutes.WORD_CREATE) { wordCreate(this, it) }
        composable(StudyRoutes.CARDS, content = cards.content)
        composable(StudyRoutes.QUIZ, content = quiz.content)
        composable(StudyRoutes.QUESTION_CREATE) { questionCreate(this, it) }
        // The stats, paste, preview, result and settings helpers are called through with(...), and
        // their invoke takes only the entry.
        composable(StudyRoutes.STATS) { with(stats) { invoke(it) } }
        composable(StudyRoutes.MOCK_EXAM, content = mockExam.content)
        composable(StudyRoutes.EXAM_RESULT) { examResult(this, it) }
        composable(DictRoutes.STORE) { dictStore(this, it) }
        // The bulk paste route reads a String argument named kind.
        composable(ImportRoutes.PASTE, listOf(navArgument("kind") { type = NavType.StringType })) { with(paste) { invoke(it) } }
        composable(ImportRoutes.PREVIEW) { with(preview) { invoke(it) } }
        composable(ImportRoutes.RESULT) { with(result) { invoke(it) } }
        composable(BookRoutes.SHELF) { shelf(this, it) }
        composable(BookRoutes.CREATE) { newBook(this, it) }
        composable(BookRoutes.DETAIL, listOf(longArg("bookId"))) { bookDetail(this, it) }
        composable(BookRoutes.EDIT, listOf(longArg("bookId"))) { bookEdit(this, it) }
        composable(BookRoutes.EXCERPT_CREATE, listOf(longArg("bookId"))) { newExcerpt(this, it) }
        composable(BookRoutes.EXCERPT_EDIT, listOf(longArg("excerptId"))) { excerptEdit(this, it) }
        composable(BookRoutes.REVIEW_CREATE, listOf(longArg("bookId"))) { newReview(this, it) }
        composable(BookRoutes.REVIEW_EDIT, listOf(longArg("reviewId"))) { reviewEdit(this, it) }
        composable(BookRoutes.EXCERPT_REVIEW) { excerptReview(this, it) }
        composable(BookRoutes.CHAPTER_TEST, listOf(longArg("bookId"))) { chapterTest(this, it) }
        composable(HabitRoutes.LIST) { habitList(this, it) }
        // The habit create screen is composed inline and leaves through the shared back lambda.
        composable(HabitRoutes.CREATE) { HabitCreateScreen(vm.habit, onBack = back) }
        composable(HabitRoutes.CALENDAR, listOf(longArg("habitId"))) { habitCalendar(this, it) }
        composable(HabitRoutes.CALENDAR_GLOBAL) { globalCalendar(this, it) }
        composable(HabitRoutes.CONTRACTS) { contracts(this, it) }
        composable(HabitRoutes.ORGANIZE) { organize(this, it) }
        composable(HabitRoutes.FOCUS, listOf(longArg("habitId"))) {
            // The habit id falls back to 0 when the entry has no arguments bundle at all.
            HabitFocusScreen(it.arguments?.getLong("habitId") ?: 0L, vm.habit, onBack = back)
        }
        composable(MistakeRoutes.LIST) { mistakeList(this, it) }
        // Both capture arguments have defaults, so the destination gets false and an empty subject
        // when the route leaves them out.
        composable(
            MistakeRoutes.CAPTURE,
            listOf(
                navArgument("auto") { type = NavType.BoolType; defaultValue = false },
                navArgument("subject") { type = NavType.StringType; defaultValue = "" },
            ),
        ) { capture(this, it) }
        // The mistake detail screen reads mistakeId as a Long.
        composable(MistakeRoutes.DETAIL, listOf(longArg("mistakeId"))) { mistakeDetail(this, it) }
        composable(SettingsRoutes.SETTINGS) { with(settings) { invoke(it) } }
    }
}
