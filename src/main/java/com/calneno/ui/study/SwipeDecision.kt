package com.calneno.ui.study

/** スワイプ種別の判定。 */
enum class SwipeDecision { NONE, KNOWN, UNKNOWN }
