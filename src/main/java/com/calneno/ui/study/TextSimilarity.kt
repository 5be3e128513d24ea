/*
 * Scores how alike two question stems are. normalize cleans the text, bigrams turns it into a set,
 * dice compares two sets, and questionSimilarity chains them and raises the score for matching
 * tags. Sets ignore repeats, so "aaaa" yields the single bigram "aa".
 */
package com.calneno.ui.study

import kotlin.math.max

/**
 * オンデバイスで完結するテキスト類似度(文字 bigram の Dice 係数)。
 *
 * Dice 係数 = 2|A∩B| / (|A|+|B|)。
 */
object TextSimilarity {
    /** 類似度比較の前処理正規化(英字・数字以外を除去し小文字化)。 */
    fun normalize(text: String): String {
        val sb = StringBuilder(text.length)
        for (ch in text) {
            // isLetterOrDigit keeps letters of any script, so kana and kanji remain.
            if (ch.isLetterOrDigit()) sb.append(ch.lowercaseChar())
        }
        return sb.toString()
    }

    /** 文字 bigram 集合。空文字は空集合、1文字はその文字だけの集合。 */
    fun bigrams(s: String): Set<String> =
        when {
            s.isEmpty() -> emptySet()
            s.length == 1 -> setOf(s)
            else -> HashSet<String>(s.length - 1).apply {
                for (i in 0 until s.length - 1) add(s.substring(i, i + 2))
            }
        }

    /** Dice 係数 2|A∩B|/(|A|+|B|)。0(無関係)〜1(同一)。 */
    fun dice(
        a: Set<String>,
        b: Set<String>,
    ): Float {
        if (a.isEmpty() || b.isEmpty()) return 0f
        // Looping over the smaller set limits lookups to its size; the result is the same either
        // way. For "night" and "nacht" one of eight bigrams is shared, giving 2/8 = 0.25.
        val (small, large) = if (a.size <= b.size) a to b else b to a
        var inter = 0
        for (g in small) if (g in large) inter++
        return (2f * inter) / (a.size + b.size)
    }

    /**
     * 問題文同士の字面類似度。タグが空でなく一致するときは [CONCEPT_FLOOR] を下限とする。
     */
    fun questionSimilarity(
        stemA: String,
        tagA: String,
        stemB: String,
        tagB: String,
    ): Float {
        val lexical = dice(bigrams(normalize(stemA)), bigrams(normalize(stemB)))
        // Blank tags never match, so untagged questions get only the lexical score. Equal
        // non-blank tags lift a lexical 0.2 to 0.65.
        val tagged = tagA.isNotBlank() && tagA == tagB
        return if (tagged) max(lexical, CONCEPT_FLOOR) else lexical
    }

    /** 同タグの問題同士の類似度下限。 */
    const val CONCEPT_FLOOR = 0.65f
}
