/*
 * The render case that carries a loaded mistake for display.
 */
package com.calneno.ui.mistake

import com.calneno.data.entity.Mistake

data class MistakeDetailReady(val mistake: Mistake) : MistakeDetailRender
