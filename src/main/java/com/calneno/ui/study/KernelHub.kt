/*
 * Maps a kernel id to a scheduling kernel. The half-life kernel is one shared instance, while
 * every other id builds a new FsrsKernel on each call.
 */
package com.calneno.ui.study

import com.calneno.data.AppSettings
import com.calneno.data.memory.FsrsKernel
import com.calneno.data.memory.HalfLifeKernel
import com.calneno.data.memory.SchedulingKernel

/**
 * 记忆内核提供点：id=="HALF_LIFE" → 半衰期内核单例；否则用 settings 的 fsrsActiveParams
 * 构造 FsrsKernel，无参数时用默认 FsrsKernel。
 */
object KernelHub {
    private val halfLife = HalfLifeKernel()
    fun forId(id: String, settings: AppSettings?): SchedulingKernel =
        if (id == "HALF_LIFE") halfLife
        else settings?.fsrsActiveParams?.let { FsrsKernel(it) } ?: FsrsKernel()
}
