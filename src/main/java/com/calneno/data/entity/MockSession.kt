/*
 * Room entity holding one mock exam per row. A zero id lets Room generate it on insert, and each
 * constructed object gets a fresh random uuid unless one is passed in. Because of @ColumnInfo,
 * queries must use started_at and pass_fail_goal for startTs and result.
 */
package com.calneno.data.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * 模拟考试会话 — 1 行 = 1 次模考。
 * - questionIds / answers：JSON 序列化（题 id 数组 / 作答映射）
 * - state：0=SCHED 1=RUN 2=PAUSED 3=GRADING 4=DONE
 */
@Entity(tableName = "mock_session")
data class MockSession(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val uuid: String = UUID.randomUUID().toString(),
    val syncStatus: Int = 0,
    val subject: String,
    val examName: String = "",
    val questionIds: String = "[]",
    val answers: String = "{}",
    val cursor: Int = 0,
    @ColumnInfo(name = "started_at") val startTs: Long = 0,
    val deadlineTs: Long? = null,
    val pausedAt: Long? = null,
    val limitMin: Int = 0,
    val state: Int = 0,
    @ColumnInfo(name = "pass_fail_goal") val result: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
) {
    /**
     * A new session's state defaults to 0, which is STATE_SCHED.
     */
    companion object {
        const val STATE_SCHED = 0
        const val STATE_RUN = 1
        const val STATE_PAUSED = 2
        const val STATE_GRADING = 3
        const val STATE_DONE = 4
    }
}
