package com.calneno.modelpack

/**
 * 预算检查的结构化结论。不动副作用：是否真要弹窗 / 真要删，由调用方拿着这个结论去展示。
 *
 * @property allowed        true = 装得下，可直接装；false = 超预算，业务层应引导用户先删旧包
 * @property installedBytes 已装总体积（不含本包）
 * @property newBytes       要装的这个包自己的体积（删的是旧包，所以分 installed / new 报）
 * @property budgetBytes    当次用的预算
 * @property needFreeBytes  还差多少字节。allowed 时恒 0；超预算时 = 装完总量 - 预算
 * @property suggestRemove  建议优先删哪个旧包；null=不建议（无旧包 / 旧包凑不够差额 / 不需要删）。启发式：体积最小且够凑差额者
 */
data class BudgetDecision(
    val allowed: Boolean,
    val installedBytes: Long,
    val newBytes: Long,
    val budgetBytes: Long,
    val needFreeBytes: Long,
    val suggestRemove: PackUsage?,
)
