/*
 * A data-free singleton render case, distinct from the loading case.
 */
package com.calneno.ui.mistake

data object MistakeDetailMissing : MistakeDetailRender
