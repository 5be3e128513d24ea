package com.calneno.ui.mistake

internal fun renderMistakeDetail(state: MistakeDetailState, mistakeId: Long): MistakeDetailRender = when {
    // A stale id or an unanswered state shows loading, never missing.
    state.id != mistakeId || !state.answered -> MistakeDetailLoading
    state.mistake == null -> MistakeDetailMissing
    else -> MistakeDetailReady(state.mistake)
}
