/*
 * Adapts an EmbeddingProvider into a plain function by forwarding each question text to embed.
 */
package com.calneno.ui.study

import com.calneno.EmbeddingProvider

/**
 * 混合クイズのキュー配置で使う、問題文を [EmbeddingProvider] で埋め込みベクトルへ変換する関数。
 */
internal class MixedQuizEmbedder(
    private val provider: EmbeddingProvider,
) : (String) -> FloatArray? {
    override fun invoke(s: String): FloatArray? = provider.embed(s)
}
