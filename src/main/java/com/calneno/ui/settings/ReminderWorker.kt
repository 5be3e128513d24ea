/*
 * Runs once a day as a periodic WorkManager job. doWork calls decide, and if decide returns a
 * decision it hands it to post. decide reads one snapshot of each DAO flow through first(),
 * combines the word, unmastered-mistake and excerpt rows into forecast cards, and builds the
 * forecast config from today's scheduling with no subject. It also checks whether any review was
 * logged since local midnight, and ReminderPolicy makes the final choice. ensureRegistered
 * enqueues the job under a unique name with KEEP, so calling it on every start leaves an existing
 * schedule and its timing untouched.
 */
package com.calneno.ui.settings

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.calneno.CalneNoApp
import com.calneno.MainActivity
import com.calneno.data.memory.DueForecast
import com.calneno.data.memory.ForecastCfg
import com.calneno.data.memory.FsrsModel
import com.calneno.data.memory.ReminderDecision
import com.calneno.data.memory.ReminderPolicy
import com.calneno.ui.stats.ForecastCards
import com.calneno.ui.stats.toForecastCards
import com.calneno.ui.study.schedulingForSubject
import kotlinx.coroutines.flow.first
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

/**
 * 每日复习提醒。
 *
 * 每天一次：用词、错题、书摘的到期预测（[ForecastCards]、[DueForecast]）让 [ReminderPolicy] 挑一条提醒，
 * 有就发一条系统通知；今天已经复习过、或没什么值得提醒时不发。失败不重试，明天再看。
 */
class ReminderWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    /**
     * Every return here reports success, so WorkManager never retries a failed run. Coroutine
     * cancellation is the one failure that propagates.
     */
    override suspend fun doWork(): Result {
        // If the application is not CalneNoApp, the run finishes without doing anything.
        val app = applicationContext as? CalneNoApp ?: return Result.success()
        val decision = try {
            decide(app, System.currentTimeMillis())
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the Throwable catch below can swallow it, so a
            // stopped worker really stops.
            throw e
        } catch (t: Throwable) {
            Log.e(TAG, "复习提醒没算出来（本次不发）", t)
            return Result.success()
        }
        // A null decision means no notification is posted for this run.
        if (decision != null) post(app, decision)
        return Result.success()
    }

    companion object {
        private const val TAG = "ReminderWorker"
        /**
         * The unique name identifies the periodic job. Under a different name, a second schedule
         * would run beside the old one.
         */
        private const val UNIQUE_WORK_NAME = "calneno_review_reminder_daily"
        const val CHANNEL_ID = "review_reminder"
        /**
         * All reminders share one fixed id, so a new reminder replaces a previous one that is
         * still showing.
         */
        const val NOTIFICATION_ID = 1001

        /** Today's decision: null when today's review is done or nothing is worth a nudge. */
        suspend fun decide(app: CalneNoApp, now: Long, zone: ZoneId = ZoneId.systemDefault()): ReminderDecision? {
            // The database and the settings are read fresh on each run.
            val db = app.container.database
            val settings = app.container.settingsRepository.current()
            // The current time is turned into a calendar date in the given zone. By default this
            // is the device zone.
            val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
            // first() takes only the current value of each flow, so decide works on a single
            // consistent snapshot and never waits for later values.
            val cards = ForecastCards.of(
                db.wordDao().observeScheduledMemoryRows().first(),
                db.mistakeDao().observeByMastered(false).first(),
                db.excerptDao().observeScheduledRows().first(),
                now,
            ).toForecastCards()
            // Passing null as the subject asks for the general scheduling for today.
            val scheduling = schedulingForSubject(settings, null, today)
            // Calibrated weights from the settings are used when present, and the default FSRS
            // parameters otherwise.
            val w = settings.fsrsActiveParams ?: FsrsModel.DEFAULT_PARAMS
            val cfg = ForecastCfg(
                retention = scheduling.targetRecall,
                maxIntervalDays = scheduling.maxIntervalDays,
                newPerDay = settings.dailyWordGoal,
            )
            // Local midnight in the same zone. For example, at 21:00, a review logged at 08:00 the
            // same day counts as reviewed today.
            val startOfToday = today.atStartOfDay(zone).toInstant().toEpochMilli()
            val todayReviewed = db.reviewLogDao().observeTimestamps().first().any { it >= startOfToday }
            return ReminderPolicy.decide(
                cards = cards,
                bands = DueForecast.forecast(cards, cfg, w),
                retention = scheduling.targetRecall,
                todayReviewed = todayReviewed,
                maxIntervalDays = scheduling.maxIntervalDays,
                w = w,
            )
        }

        /** Posts the decision's headline and body; tapping it opens the app. */
        fun post(context: Context, decision: ReminderDecision) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // A channel must exist before posting on API 26 and later. Creating one that already
            // exists does nothing, so any changes the user made to the channel are kept.
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "复习提醒", NotificationManager.IMPORTANCE_DEFAULT),
            )
            // Request code 0 with the same intent gives the same PendingIntent every time.
            // FLAG_IMMUTABLE stops the receiver from changing the intent.
            val open = PendingIntent.getActivity(
                context, 0,
                Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE,
            )
            val notification = Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(decision.headline)
                .setContentText(decision.body)
                .setContentIntent(open)
                .setAutoCancel(true)
                .build()
            manager.notify(NOTIFICATION_ID, notification)
        }

        /** 入队，幂等（KEEP），每天一次。 */
        fun ensureRegistered(context: Context): Boolean = try {
            // Returns true once the job is enqueued. Any throwable is logged and turned into
            // false.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                UNIQUE_WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<ReminderWorker>(1L, TimeUnit.DAYS).addTag(TAG).build(),
            )
            true
        } catch (t: Throwable) {
            Log.e(TAG, "复习提醒任务没能入队", t)
            false
        }
    }
}
