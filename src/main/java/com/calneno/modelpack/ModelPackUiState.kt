/*
 * Holds the immutable screen state for the model-pack screen and derives its budget summary text
 * from the installed and budget byte counts.
 */
package com.calneno.modelpack

data class ModelPackUiState(
    val rows: List<PackRowUi> = emptyList(),
    val installedBytes: Long = 0,
    val budgetBytes: Long = BudgetGuard.DEFAULT_BUDGET_BYTES,
    val message: String? = null,
    val budgetReject: BudgetRejectUi? = null,
) {
    val summary: String
        get() = ModelPackCopy.budgetSummary(installedBytes, budgetBytes)
}
