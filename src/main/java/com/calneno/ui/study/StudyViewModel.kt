package com.calneno.ui.study

import org.json.JSONArray

/** JSON 配列文字列を選択肢リストへ。解析に失敗したときは空リスト。 */
fun parseOptions(optionsJson: String): List<String> =
    try {
        val arr = JSONArray(optionsJson)
        (0 until arr.length()).map { arr.optString(it) }
    } catch (_: Exception) {
        // Malformed JSON or a non-array input yields an empty list instead of throwing.
        emptyList()
    }
