/*
 * Each function returns a copy of the state: one sets the status of every row with a matching id,
 * the other replaces the message, and null clears it.
 */
package com.calneno.modelpack

/** 纯函数：行状态 / 全局消息折叠。 */
fun ModelPackUiState.withRowStatus(id: String, status: PackRowStatus): ModelPackUiState = copy(
    rows = rows.map { row -> if (row.id == id) row.copy(status = status) else row },
)

fun ModelPackUiState.withMessage(text: String?): ModelPackUiState = copy(message = text)
