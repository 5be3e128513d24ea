/*
 * Ties each page's bulk-import entry to one import kind and turns that kind into its paste-page
 * route through ImportRoutes.
 */
package com.calneno.ui.bulkimport

import com.calneno.ui.nav.ImportRoutes

/** 各页「批量导入」入口，对应一种导入内容。 */
enum class BulkAction(val kind: ImportKind) {
    WORD_BULK(ImportKind.WORD),
    QUESTION_BULK(ImportKind.QUESTION),
    EXCERPT_BULK(ImportKind.EXCERPT),
    MISTAKE_BULK(ImportKind.MISTAKE),
}

/** 入口对应的粘贴页路由。 */
fun routeOrNull(action: BulkAction): String? = ImportRoutes.paste(action.kind)
