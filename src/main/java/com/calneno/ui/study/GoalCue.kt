package com.calneno.ui.study

/**
 * 复习页「距今日目标还差 N 词」线索（纯、可测）。未达目标 → 提示文案；
 * 达标/已超或目标 ≤0 → null。
 */
object GoalCue {
    fun text(done: Int, goal: Int): String? {
        // For example, done 7 and goal 10 gives 3. A goal of 0 disables the cue.
        if (goal <= 0 || done >= goal) return null
        return "距今日目标还差 ${goal - done} 词"
    }
}
