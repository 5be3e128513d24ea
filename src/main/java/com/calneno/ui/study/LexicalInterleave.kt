/*
 * Holds the shared default interleave tuning as one constant policy.
 */
package com.calneno.ui.study

/**
 * 词法交错排序的默认调参。
 */
object LexicalInterleave {
    val DEFAULT = InterleavePolicy(0.60f, 0.15f, 0.40f, 0.75f, 3, 5, 8, 12, 4)
}
