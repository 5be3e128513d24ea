/*
 * Runs the FSRS calibration as a dry run in the background and stores a text report of it in
 * settings. ensureRegistered builds a daily periodic request that needs charging and device idle,
 * and enqueues it under one unique name with KEEP, so repeated calls leave the existing schedule
 * as it is. cancel removes the schedule by that same name. When WorkManager runs doWork, it takes
 * the app container, runs the dry run, turns the resulting state into a report string and records
 * it. Every path ends in Result.success, except coroutine cancellation, which is rethrown.
 */
package com.calneno.ui.optimize

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.calneno.CalneNoApp
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

/**
 * FSRS 参数的后台自动校准（干跑）。
 *
 * 每天一次，只在充电且设备空闲时跑。失败不转成重试 —— 重跑一遍换不来不同结果，只会多耗电；
 * 校准本身抛出的异常（协程取消除外）都在 doWork 里兜住。
 *
 * 每次跑完都把报告写进设置（[com.calneno.data.repository.SettingsRepository.recordCalibrateReport]），
 * 供设置页展示。
 */
class CalibrateWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val app = applicationContext as? CalneNoApp ?: run {
            // 不是 CalneNoApp 时重试也不会变对，直接跳过本次。
            Log.w(TAG, "Application 不是 CalneNoApp，跳过本次干跑")
            return Result.success()
        }
        val state = try {
            CalibrateViewModel.of(app.container).run(dryRun = true)
        } catch (e: CancellationException) {
            // 协程被取消要再抛出去，不算失败。
            throw e
        } catch (t: Throwable) {
            // 不用 Result.retry()：重跑只会再做一轮同样的干跑，白花电量。参数未被改动。
            Log.e(TAG, "干跑校准冒出异常（已被兜住，参数未改动）", t)
            return Result.success()
        }
        // The report is built before the write so that the failure log below can still include it.
        val report = state.describeForSettings()
        try {
            app.container.settingsRepository.recordCalibrateReport(report)
        } catch (t: Throwable) {
            // 写不进设置只是没法显示，本次仍算成功。
            Log.e(TAG, "干跑报告没能写进设置：$report", t)
        }
        Log.i(TAG, "干跑结束：$report")
        return Result.success()
    }

    companion object {
        private const val TAG = "CalibrateWorker"
        /**
         * Both ensureRegistered and cancel find the work by this name. Changing it would leave a
         * schedule enqueued under the old name out of reach of cancel.
         */
        private const val UNIQUE_WORK_NAME = "calneno_fsrs_calibrate_periodic"

        /** 每天一次，再加上系统约束，只在用户不用手机时才跑。 */
        private const val REPEAT_INTERVAL_DAYS = 1L

        /** 充电 + 设备空闲时才跑，不要求网络。 */
        fun idleChargingConstraints(): Constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.NOT_REQUIRED)
            .setRequiresCharging(true)
            .setRequiresDeviceIdle(true)
            .build()

        /**
         * 入队，幂等。用 KEEP 而非 REPLACE：REPLACE 每次调用都会把已排好的周期任务替换掉。
         *
         * 入队失败时返回 false。
         */
        fun ensureRegistered(context: Context): Boolean {
            // The TAG is also added as a tag, so the work can be looked up by tag as well as by
            // the unique name.
            val request = PeriodicWorkRequestBuilder<CalibrateWorker>(
                REPEAT_INTERVAL_DAYS, TimeUnit.DAYS,
            )
                .setConstraints(idleChargingConstraints())
                .addTag(TAG)
                .build()

            // Failure is returned as false instead of being propagated, so startup code that calls
            // this is not interrupted.
            return try {
                WorkManager
                    .getInstance(context)
                    .enqueueUniquePeriodicWork(
                        UNIQUE_WORK_NAME,
                        ExistingPeriodicWorkPolicy.KEEP,
                        request,
                    )
                true
            } catch (t: Throwable) {
                Log.e(TAG, "FSRS 干跑任务没能入队（本次安装不会自动校准，下次启动会再试）", t)
                false
            }
        }
        /**
         * Cancels only work enqueued under the unique name. Any exception is logged and swallowed,
         * so the caller gets no signal that it failed.
         */
        fun cancel(context: Context) {
            try {
                WorkManager.getInstance(context).cancelUniqueWork(UNIQUE_WORK_NAME)
            } catch (t: Throwable) {
                Log.e(TAG, "取消 FSRS 干跑任务失败", t)
            }
        }
    }
}
