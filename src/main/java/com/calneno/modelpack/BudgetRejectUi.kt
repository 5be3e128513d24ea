package com.calneno.modelpack

/**
 * 「装不下」弹窗的呈现数据。
 *
 * 模块只出**数据**不出 View / 不弹窗——调用方拿这个决定点啥按钮、怎么排版。
 *
 * @property incomingId    要装的包 id
 * @property removalId     建议删的旧包 id；null = 无删除建议
 * @property title         弹窗标题
 * @property body          一段给用户看的说明文字
 */
data class BudgetRejectUi(
    val incomingId: String,
    val removalId: String?,
    val title: String,
    val body: String,
)
