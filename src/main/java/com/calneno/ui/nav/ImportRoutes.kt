/*
 * Import screen routes; only PASTE has an argument, which paste() fills with kind.name.
 */
package com.calneno.ui.nav

import com.calneno.ui.bulkimport.ImportKind

object ImportRoutes {
    const val PASTE = "import/paste/{kind}"
    const val PREVIEW = "import/preview"
    const val RESULT = "import/result"
    fun paste(kind: ImportKind) = "import/paste/${kind.name}"
}
