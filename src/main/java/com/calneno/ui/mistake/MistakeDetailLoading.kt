/*
 * A data-free singleton render case for the mistake detail screen.
 */
package com.calneno.ui.mistake

data object MistakeDetailLoading : MistakeDetailRender
