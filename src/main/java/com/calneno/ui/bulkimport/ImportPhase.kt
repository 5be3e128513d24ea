/*
 * Phases of a submit, moved forward by the import view model.
 */
package com.calneno.ui.bulkimport

/** IDLE：可提交；COMMITTING：正在写库；DONE：已写完，结果页可读。 */
enum class ImportPhase {
    IDLE,
    COMMITTING,
    DONE,
}
