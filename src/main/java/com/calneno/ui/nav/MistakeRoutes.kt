/*
 * Mistake screen routes: DETAIL puts a Long id in the path, while CAPTURE passes auto and subject
 * as query arguments, which default to false and empty.
 */
package com.calneno.ui.nav

import android.net.Uri

object MistakeRoutes {
    const val LIST = "mistake"
    // auto = 是否从分享进入；subject 经 Uri 编码后拼入
    const val CAPTURE = "mistake/capture?auto={auto}&subject={subject}"
    const val DETAIL = "mistake/detail/{mistakeId}"
    fun capture(fromShare: Boolean = false, subject: String = "") =
        "mistake/capture?auto=$fromShare&subject=${Uri.encode(subject)}"
    fun detail(mistakeId: Long) = "mistake/detail/$mistakeId"
}
