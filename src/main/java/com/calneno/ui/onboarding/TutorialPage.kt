package com.calneno.ui.onboarding

/** 一页教程：标题 + 若干行说明。 */
private data class TutorialPage(val title: String, val lines: List<String>)
