package com.calneno.modelpack

data class ModelPackUiState(
    val rows: List<PackRowUi> = emptyList(),
    val installedBytes: Long = 0,
    // 600 MiB
    val budgetBytes: Long = 629_145_600L,
    val message: String? = null,
    val budgetReject: BudgetRejectUi? = null,
) {
    /**
     * Recomputed on every read, so it always reflects installedBytes and budgetBytes.
     */
    val summary: String
        get() = ModelPackCopy.budgetSummary(installedBytes, budgetBytes)
}
