package com.calneno.ui.study

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.calneno.CalneNoApp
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

/** The study area's state: words, the card session and the home figures; questions, the quiz and the mock exam. */
class StudyViewModel(application: Application) : AndroidViewModel(application) {
    private val container = (application as CalneNoApp).container

    // region words, card session and home

    // endregion

    // region questions, quiz and mock exam

    // endregion
}
