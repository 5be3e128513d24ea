package com.calneno.ui.mistake

/** The Mistake row's kind/extra column values. */
internal data class OcclusionColumns(val kind: Int, val extra: String)
