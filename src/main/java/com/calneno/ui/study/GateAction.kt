package com.calneno.ui.study

/**
 * 答题门层的动作：无动作、翻面、判为认识、判为不认识。
 */
internal enum class GateAction { NONE, FLIP, SETTLE_KNOWN, SETTLE_UNKNOWN }
