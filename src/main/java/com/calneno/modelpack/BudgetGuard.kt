package com.calneno.modelpack

/**
 * 「不用就删」的**预算护栏**：装新包前算体积，超预算时给出还差多少和建议删除的旧包。
 *
 * 无状态、纯函数：弹窗 / 删包等副作用是调用方的事，这里只回结构化结论。
 *
 * 默认预算 600MB。
 */
object BudgetGuard {

    /** 默认预算 600MB（字节）。 */
    const val DEFAULT_BUDGET_BYTES: Long = 600L * 1024 * 1024

    /** 1MB（字节）。toMb 的换算因子。 */
    private const val MB: Long = 1024L * 1024

    /**
     * 装 [incoming] 前的预算体检。
     *
     * [installed] **语义 = 已装的包**，跟 [BudgetDecision] 文档里 `installedBytes`
     * 「已装总体积（不含本包）」对齐。**本包若已装（同 id）要从里扣掉**，否则旧+新各算一份，
     * 会双重计数、误判超预算。
     *
     * @param installed       已装包的用量清单
     * @param incoming        要装的新包
     * @param budgetBytes     预算（字节）；默认 [DEFAULT_BUDGET_BYTES]
     * @throws IllegalArgumentException 预算非正 / incoming.bytes 非正
     */
    fun check(
        installed: List<PackUsage>,
        incoming: PackUsage,
        budgetBytes: Long = DEFAULT_BUDGET_BYTES,
    ): BudgetDecision {
        require(budgetBytes > 0) { "预算必须是正数，读到 $budgetBytes" }
        require(incoming.bytes > 0) { "要装的包体积必须 > 0，读到 ${incoming.id}=${incoming.bytes}" }
        // 已装但不含本包：同 id 的扣掉，避免双重计数
        val othersInstalled = installed.filter { it.id != incoming.id }

        // With no other packs installed this sum is 0, so only the incoming size is checked
        // against the budget.
        val installedBytes = othersInstalled.sumOf { it.bytes }
        val total = installedBytes + incoming.bytes
        // Landing exactly on the budget still counts as fitting.
        val allowed = total <= budgetBytes
        // Zero whenever allowed; otherwise the overshoot, e.g. 500MB installed plus 200MB incoming
        // against the 600MB default gives 100MB to free.
        val needFreeBytes = (total - budgetBytes).coerceAtLeast(0)
        // 超预算才给建议；建议 = 体积最小且够凑差额的旧包（同值按 id 字典序）
        val suggestRemove = if (allowed) null else
            othersInstalled.filter { it.bytes >= needFreeBytes }
                .minWithOrNull(compareBy<PackUsage> { it.bytes }.thenBy { it.id })

        return BudgetDecision(
            allowed = allowed,
            installedBytes = installedBytes,
            newBytes = incoming.bytes,
            budgetBytes = budgetBytes,
            needFreeBytes = needFreeBytes,
            suggestRemove = suggestRemove,
        )
    }

    /** 字节→MB（向下取整）。 */
    fun toMb(bytes: Long): Long = bytes / MB
}
