package com.calneno.ui.study

import android.content.Context
import com.calneno.EmbeddingProvider

/**
 * 把 [BgeEmbedder] 适配为领域层的 [EmbeddingProvider]。
 *
 * 懒加载（首次取 embedding 时才建 ORT session），加载只尝试一次；加载失败则
 * embedder 保持 null（本实例后续不再重试），[embed] 返回 null。
 *
 * 线程安全：懒加载与推理都在同一把锁内串行执行。
 */
class BgeEmbeddingProvider(
    private val context: Context,
) : EmbeddingProvider {

    private var embedder: BgeEmbedder? = null
    private var loadAttempted = false

    @Synchronized
    override fun embed(text: String): FloatArray? {
        if (!loadAttempted) {
            // The flag is set before loading, so a failed load, which yields null, is never
            // retried.
            loadAttempted = true
            embedder = BgeEmbedder.fromAssets(context)
        }
        val current = embedder ?: return null
        // 推理失败时返回 null。
        return runCatching { current.embed(text) }.getOrNull()
    }
}
