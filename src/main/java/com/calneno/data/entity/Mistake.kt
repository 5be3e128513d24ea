package com.calneno.data.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * 错题 — 错题本里的一条，同时是一张复习卡。
 *
 * - kind：0 = 普通错题，1 = 遮挡题（extra 存遮挡形状的 JSON）
 * - imagePath：托管图片相对 filesDir 的路径，无图时为 null
 * - priority：入库排序，越大越靠前
 * - fsrsStability / fsrsDifficulty：重做后内核给出的状态，未重做时为 null
 * - nextReviewAt：系统排期的下次复习时刻（ms）；manualDueAt 非 null 时以它覆盖
 * - lastRedoAt / lastRedoPassed：最近一次重做的时刻与结果
 */
@Entity(tableName = "mistakes", indices = [Index("subject"), Index("mastered")])
data class Mistake(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val subject: String,
    val title: String = "",
    val note: String = "",
    val kind: Int = 0,
    val extra: String = "",
    val imagePath: String? = null,
    val priority: Int = 0,
    val createdAt: Long = System.currentTimeMillis(),
    val fsrsStability: Double? = null,
    val fsrsDifficulty: Double? = null,
    val nextReviewAt: Long? = null,
    val manualDueAt: Long? = null,
    val lastRedoAt: Long? = null,
    val lastRedoPassed: Boolean? = null,
    val mastered: Boolean = false,
)
