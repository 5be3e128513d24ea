package com.calneno.data.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlin.ranges.coerceAtLeast

/**
 * 复习日志。
 *
 * @property cardKind 卡类型 `word`/`excerpt`/`mistake`/`practice`
 * @property cardId   被复习卡的 id
 * @property ts       复习时刻（ms）
 * @property rating   评分
 * @property elapsedDays   距上次复习经过天数
 * @property scheduledDays 计划间隔（天）
 * @property state     复习后卡状态
 * @property durationMs 答题耗时 ms
 * @property origin    来源
 * @property ocrConf   OCR 置信（有 OCR 时）
 * @property selfConf  先验信心
 * @property sessionId 所属复习会话的 id
 * @property logSchemaVer 本行 schema 版本
 */
@Entity(tableName = "review_log")
data class ReviewLog(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val cardKind: String,
    val cardId: Long,
    val ts: Long,
    val rating: Int,
    val elapsedDays: Double,
    val scheduledDays: Double,
    val state: Int,
    val durationMs: Long,
    val origin: String,
    val ocrConf: Double? = null,
    val selfConf: Int? = null,
    val sessionId: String,
    val isMakeup: Int,
    val logSchemaVer: Int
) {
    /**
     * The kind strings here are the literal cardKind column values, so renaming one would no
     * longer match rows already stored under the old value.
     */
    companion object {
        /** 当前日志 schema 版本。 */
        const val CURRENT_SCHEMA_VER = 2

        // 卡类型判别字面量（cardKind 列值）
        const val KIND_WORD = "word"
        const val KIND_EXCERPT = "excerpt"
        const val KIND_MISTAKE = "mistake"
        const val KIND_PRACTICE = "practice"

        /**
         * One day in milliseconds. The gap is divided as a Double, so 129_600_000 ms gives 1.5
         * days rather than a truncated 1, and a due time before the anchor gives 0.
         */
        private const val DAY_MS = 86_400_000L

        /** prev scheduledDays（天）：dueAt-anchorAt 截负为 0；无锚点或 dueAt<=0 时为 0。 */
        fun prevScheduledDays(anchorAt: Long?, dueAt: Long): Double =
            if (anchorAt != null && dueAt > 0L) (dueAt - anchorAt).coerceAtLeast(0L).toDouble() / DAY_MS
            else 0.0
    }
}
