package com.calneno.data.memory

/**
 * [MemoryModel] 的可调参数。
 *
 * @property defaultTargetRecall 没有考试时的目标回忆率
 * @property examTargetRecall    考试当天（AUTO 档）的目标回忆率
 * @property rampDays            距考试多少天起目标开始抬升
 * @property intervalShare       间隔上限占剩余天数的比例（到那天之前至少再见一次）
 * @property minIntervalCeilingDays 间隔上限的下限（天）
 */
data class MemoryParams(
    val defaultTargetRecall: Double = 0.90,
    val examTargetRecall: Double = 0.95,
    val rampDays: Int = 60,
    val intervalShare: Double = 0.5,
    val minIntervalCeilingDays: Double = 1.0,
)
