/*
 * Holds one fixed route string, STORE, under the study/dict path.
 */
package com.calneno.ui.nav

object DictRoutes {
    const val STORE = "study/dict/store"
}
