package com.calneno.tips

/** A study tip and the evidence behind it (shown by TipCard). */
data class Tip(val text: String, val evidence: String)
