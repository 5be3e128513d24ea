/*
 * Turns raw text into a BERT-style id sequence in three stages. cleanText drops NUL, U+FFFD and
 * control characters other than tab, newline and CR. preTokenize splits on whitespace and makes
 * each CJK ideograph and punctuation mark its own word. wordPiece maps each word greedily to the
 * longest vocabulary pieces. encode chains these stages and wraps the result in [CLS] and [SEP].
 * The vocabulary map and the three special ids are built once in init and only read afterwards, so
 * a vocabulary missing [UNK], [CLS] or [SEP] makes the constructor throw before any encoding.
 */
package com.calneno.ui.study

/**
 * 纯 Kotlin 的 BERT WordPiece 分词器，用于 bge-small-zh 推理。
 *
 * 流程：`clean_text -> BertPreTokenizer -> WordPiece(##, 整词失败为 UNK)`，
 * 并加 `[CLS]`/`[SEP]`、按 `max_length` 截断。
 *
 * 词表必须与导出模型配套（vocab.txt，id = 行号）。
 * 单样本推理无需 padding，末尾不补 `[PAD]`。
 */
class BertWordPieceTokenizer(vocabLines: List<String>) {

    private val vocab: Map<String, Int>
    private val unkId: Int
    private val clsId: Int
    private val sepId: Int

    init {
        // Trailing CR is removed so CRLF vocab files match. Blank lines are skipped but still use
        // up an index, so later ids stay equal to line numbers. For a duplicated token,
        // putIfAbsent keeps the first line's id.
        vocab = HashMap<String, Int>(vocabLines.size * 4 / 3 + 1).apply {
            vocabLines.forEachIndexed { index, raw ->
                val token = raw.removeSuffix("\r")
                if (token.isNotEmpty()) putIfAbsent(token, index)
            }
        }
        unkId = vocab["[UNK]"] ?: error("词表缺少 [UNK]")
        clsId = vocab["[CLS]"] ?: error("词表缺少 [CLS]")
        sepId = vocab["[SEP]"] ?: error("词表缺少 [SEP]")
    }

    /**
     * 将文本编码为 input_ids：`[CLS] token... [SEP]`，总长不超过 [maxLength]（含首尾）。
     */
    fun encode(text: String, maxLength: Int = 64): IntArray {
        // Two slots are reserved for [CLS] and [SEP]; with maxLength = 2 the result is only those
        // two ids.
        require(maxLength >= 2) { "maxLength 至少为 2，实际=$maxLength" }
        val ids = ArrayList<Int>(minOf(maxLength, 64))
        ids.add(clsId)
        outer@ for (word in preTokenize(cleanText(text))) {
            for (id in wordPiece(word)) {
                // Stops once only the [SEP] slot is left, which can cut a word's pieces midway;
                // for example, maxLength = 4 keeps at most two content ids.
                if (ids.size >= maxLength - 1) break@outer
                ids.add(id)
            }
        }
        ids.add(sepId)
        return ids.toIntArray()
    }

    // ---- clean_text：去除 NUL、替换字符与控制字符 ----

    private fun cleanText(text: String): String {
        val out = StringBuilder(text.length)
        var i = 0
        while (i < text.length) {
            // Steps by code point so a surrogate pair is tested and copied as one character.
            val cp = Character.codePointAt(text, i)
            if (cp != 0 && cp != 0xFFFD && !isControl(cp)) {
                out.appendCodePoint(cp)
            }
            i += Character.charCount(cp)
        }
        return out.toString()
    }

    private fun isControl(cp: Int): Boolean {
        // Java types tab, newline and CR as CONTROL, but they are kept here so preTokenize can
        // treat them as whitespace.
        if (cp == '\t'.code || cp == '\n'.code || cp == '\r'.code) return false
        // \p{Cc} 等价：Unicode 控制字符
        return Character.getType(cp) == Character.CONTROL.toInt()
    }

    // ---- BertPreTokenizer：按空白分词，并将 CJK/标点独立成 token ----

    private fun preTokenize(text: String): List<String> {
        val words = ArrayList<String>()
        val current = StringBuilder()

        fun flush() {
            if (current.isNotEmpty()) {
                words.add(current.toString())
                current.setLength(0)
            }
        }

        var i = 0
        while (i < text.length) {
            val cp = Character.codePointAt(text, i)
            when {
                // Whitespace only closes the current word and adds no token.
                isWhitespace(cp) -> flush()
                isChineseChar(cp) -> {
                    flush()
                    words.add(String(Character.toChars(cp)))
                }
                isPunctuation(cp) -> {
                    flush()
                    words.add(String(Character.toChars(cp)))
                }
                else -> current.appendCodePoint(cp)
            }
            i += Character.charCount(cp)
        }
        flush()
        return words
    }

    // ---- WordPiece：贪心最长匹配，续片加 ##，整词失败退化为 [UNK] ----

    private fun wordPiece(word: String): List<Int> {
        // The length is counted in code points, not chars; a word of more than 100 code points
        // becomes one [UNK].
        if (Character.codePointCount(word, 0, word.length) > MAX_INPUT_CHARS_PER_WORD) {
            return listOf(unkId)
        }

        val ids = ArrayList<Int>(4)
        var start = 0
        while (start < word.length) {
            var end = word.length
            var matched = -1
            // end shrinks one code point at a time from the right, so the first hit is the longest
            // piece. For example, if "abc" is absent but "ab" and "##c" exist, the word yields the
            // id of "ab" and then the id of "##c".
            while (end > start) {
                val piece = if (start == 0) {
                    word.substring(start, end)
                } else {
                    "##" + word.substring(start, end)
                }
                val id = vocab[piece]
                if (id != null) {
                    matched = id
                    break
                }
                end -= Character.charCount(word.codePointBefore(end))
            }
            // An unmatched remainder discards the pieces already found for this word.
            if (matched < 0) return listOf(unkId) // 整词失败 → 单个 [UNK]
            ids.add(matched)
            start = end
        }
        return ids
    }

    private fun isWhitespace(cp: Int): Boolean =
        Character.isWhitespace(cp) || Character.isSpaceChar(cp)

    /** CJK 汉字区间（基本区与扩展 A 区）。 */
    private fun isChineseChar(cp: Int): Boolean =
        cp in 0x4E00..0x9FFF || cp in 0x3400..0x4DBF

    private fun isPunctuation(cp: Int): Boolean {
        // These ASCII ranges cover every printable non-alphanumeric character, including symbols
        // such as $, +, ^ and ` that Unicode does not class as punctuation.
        if (cp < 128) {
            return (cp in 33..47) || (cp in 58..64) || (cp in 91..96) || (cp in 123..126)
        }
        // Outside ASCII only Unicode punctuation categories split words; currency and math symbols
        // stay inside words.
        return when (Character.getType(cp)) {
            Character.DASH_PUNCTUATION.toInt(),
            Character.START_PUNCTUATION.toInt(),
            Character.END_PUNCTUATION.toInt(),
            Character.INITIAL_QUOTE_PUNCTUATION.toInt(),
            Character.FINAL_QUOTE_PUNCTUATION.toInt(),
            Character.CONNECTOR_PUNCTUATION.toInt(),
            Character.OTHER_PUNCTUATION.toInt() -> true
            else -> false
        }
    }

    private companion object {
        const val MAX_INPUT_CHARS_PER_WORD = 100
    }
}
