/*
 * Three adoption outcomes; only Manual and Reject carry reason strings.
 */
package com.calneno.optimize

/** 采纳决策。 */
sealed class Decision {
    object Adopt : Decision()
    data class Manual(val reasons: List<String>) : Decision()
    data class Reject(val reasons: List<String>) : Decision()
}
