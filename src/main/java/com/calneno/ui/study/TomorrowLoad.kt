package com.calneno.ui.study

/**
 * 明天的复习量：排期词数、已估算概率的词数，以及预计回忆百分比。
 */
data class TomorrowLoad(
    val wordCount: Int,
    val sampledCount: Int,
    val predictedRecallPercent: Int,
)
