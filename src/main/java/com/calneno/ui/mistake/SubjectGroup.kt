package com.calneno.ui.mistake

import com.calneno.data.entity.Mistake

/** One subject's section of the mistake list. */
data class SubjectGroup(val subject: String, val items: List<Mistake>)
