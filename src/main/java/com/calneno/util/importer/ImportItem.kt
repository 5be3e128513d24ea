/*
 * Models the result of parsing import text. Each accepted line becomes one of four ImportItem
 * kinds, carrying its source line. Each refused line becomes a RejectedLine holding its text and
 * reason. An ImportPlan holds both lists.
 */
package com.calneno.util.importer

/** 一条可导入的内容；sourceLine 是它在原文里的行号（从 1 起）。 */
sealed class ImportItem {
    abstract val sourceLine: Int

    data class Word(val word: String, val meaning: String, override val sourceLine: Int) : ImportItem()

    /** answerIndex：正确选项下标，0=A。 */
    data class Question(
        val stem: String,
        val options: List<String>,
        val answerIndex: Int,
        override val sourceLine: Int,
    ) : ImportItem()

    data class Excerpt(val book: String, val excerpt: String, override val sourceLine: Int) : ImportItem()

    data class Mistake(val subject: String, val title: String, override val sourceLine: Int) : ImportItem()
}

/** 无法落地的一行：原文与原因。 */
data class RejectedLine(val sourceLine: Int, val text: String, val reason: String)

/** 一次解析的结果：可导入的条目与待修正的行。 */
data class ImportPlan(val items: List<ImportItem>, val rejected: List<RejectedLine>)
