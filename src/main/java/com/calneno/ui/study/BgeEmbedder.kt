/*
 * Produces a unit-length sentence vector from text by running an ONNX session on the tokenizer's
 * ids and taking the first token's hidden state. fromAssets is the way to build an instance. Under
 * a global lock it reads the vocabulary from assets, copies the model into the cache directory
 * because the session is created from a file path, and builds the session. Any failure there is
 * logged and yields null. embed creates three [1, seqLen] long tensors, runs the session, copies
 * the vector at batch 0, token 0, and scales it to unit length.
 */
package com.calneno.ui.study

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import android.util.Log
import java.io.File
import java.nio.LongBuffer
import kotlin.math.sqrt

/**
 * bge-small-zh-v1.5（INT8）句向量推理器。
 *
 * 流程：纯 Kotlin WordPiece 分词 → `[CLS] ... [SEP]`（max_len=64）→ ONNX Runtime 推理 →
 * 取 `last_hidden_state` 的 `[CLS]`（第 0 个 token）向量 → L2 归一化。
 *
 * 模型资产位于 `assets/models/bge-small-zh-v1.5/`：
 * - `model_int8.onnx`
 * - `vocab.txt`（BERT WordPiece，id = 行号）
 *
 * [OrtEnvironment] 通过 `getEnvironment()` 获取，此处不持有环境。
 */
class BgeEmbedder(
    private val session: OrtSession,
    private val tokenizer: BertWordPieceTokenizer,
) {

    /**
     * 对一段文本生成句向量（已 L2 归一化）。
     */
    fun embed(text: String): FloatArray {
        // seqLen is between 2 and 64, because encode adds [CLS] and [SEP] and truncates to
        // MAX_SEQ_LEN.
        val ids = tokenizer.encode(text, MAX_SEQ_LEN)
        val seqLen = ids.size
        val shape = longArrayOf(1L, seqLen.toLong())
        val inputIds = LongArray(seqLen) { ids[it].toLong() }
        // With no padding every position is a real token, and all token types are 0 for a single
        // segment.
        val attentionMask = LongArray(seqLen) { 1L } // 无 padding，全 1
        val tokenTypeIds = LongArray(seqLen) { 0L }

        val env = OrtEnvironment.getEnvironment()
        // The nested use blocks close each tensor and the run result even when run or the cast
        // throws. The vector is copied before the result is closed.
        return OnnxTensor.createTensor(env, LongBuffer.wrap(inputIds), shape).use { idsTensor ->
            OnnxTensor.createTensor(env, LongBuffer.wrap(attentionMask), shape).use { maskTensor ->
                OnnxTensor.createTensor(env, LongBuffer.wrap(tokenTypeIds), shape).use { typesTensor ->
                    val inputs = mapOf(
                        INPUT_IDS to idsTensor,
                        ATTENTION_MASK to maskTensor,
                        TOKEN_TYPE_IDS to typesTensor,
                    )
                    session.run(inputs).use { result ->
                        val output = result.get(OUTPUT_LAST_HIDDEN_STATE)
                            .orElseThrow { IllegalStateException("模型缺少输出 $OUTPUT_LAST_HIDDEN_STATE") }
                        @Suppress("UNCHECKED_CAST")
                        val hidden = output.value as Array<Array<FloatArray>>
                        // [CLS]（第 0 个 token）向量
                        hidden[0][0].copyOf()
                    }
                }
            }
        }.also { l2NormalizeInPlace(it) }
    }

    /**
     * Squares are summed in double, then each value is scaled by 1/norm; for example, [3, 4] has
     * norm 5 and becomes [0.6, 0.8]. An all-zero vector is returned unchanged, which avoids
     * dividing by zero.
     */
    private fun l2NormalizeInPlace(vector: FloatArray) {
        var sumSquares = 0.0
        for (v in vector) sumSquares += v.toDouble() * v
        val norm = sqrt(sumSquares)
        if (norm == 0.0) return
        val inv = (1.0 / norm).toFloat()
        for (i in vector.indices) vector[i] *= inv
    }

    companion object {
        private const val TAG = "BgeEmbedder"

        private const val ASSET_DIR = "models/bge-small-zh-v1.5"
        private const val MODEL_ASSET = "$ASSET_DIR/model_int8.onnx"
        private const val VOCAB_ASSET = "$ASSET_DIR/vocab.txt"

        /** 模型拷贝缓存目录（ORT 需要文件路径）。 */
        private const val CACHE_DIR = "bge-small-zh-v1.5"
        /** 缓存文件名带版本号。 */
        private const val MODEL_FILE_NAME = "model_int8-v1.onnx"

        private const val INPUT_IDS = "input_ids"
        private const val ATTENTION_MASK = "attention_mask"
        private const val TOKEN_TYPE_IDS = "token_type_ids"
        private const val OUTPUT_LAST_HIDDEN_STATE = "last_hidden_state"

        private const val MAX_SEQ_LEN = 64

        /**
         * The lock is shared by all callers, so concurrent fromAssets calls also never write the
         * same .tmp file at once.
         */
        private val LOAD_LOCK = Any()

        /**
         * 从 APK 资产加载模型与分词器。失败时记录警告并返回 null。
         *
         * 首次调用会把模型从 assets 拷贝到 cacheDir，再建 ORT session（耗时，应在
         * 后台线程调用）。线程安全：以全局锁串行化，避免并发创建多份 session。
         */
        fun fromAssets(context: Context): BgeEmbedder? = runCatching {
            synchronized(LOAD_LOCK) {
                val vocab = context.assets.open(VOCAB_ASSET)
                    .bufferedReader(Charsets.UTF_8)
                    .use { it.readLines() }
                val tokenizer = BertWordPieceTokenizer(vocab)

                val modelFile = ensureModelFile(context)
                val env = OrtEnvironment.getEnvironment()
                val options = OrtSession.SessionOptions().apply {
                    // Each session runs ops on two threads and runs graph branches one at a time.
                    setIntraOpNumThreads(2)
                    setInterOpNumThreads(1)
                }
                val session = try {
                    env.createSession(modelFile.absolutePath, options)
                } finally {
                    // The options are closed in finally, whether createSession succeeds or throws.
                    options.close()
                }
                BgeEmbedder(session, tokenizer)
            }
        }.onFailure { error ->
            Log.w(TAG, "bge-small-zh 加载失败，语义交错需退化为词面相似度", error)
        }.getOrNull()

        /** 把模型从 assets 拷贝到 cacheDir（若已存在则直接复用）。 */
        private fun ensureModelFile(context: Context): File {
            val dir = File(context.cacheDir, CACHE_DIR)
            val target = File(dir, MODEL_FILE_NAME)
            // Any existing non-empty file is reused without comparing it to the asset. Changing
            // MODEL_FILE_NAME is what forces a fresh copy.
            if (target.isFile && target.length() > 0L) return target

            dir.mkdirs()
            val temp = File(dir, "$MODEL_FILE_NAME.tmp")
            context.assets.open(MODEL_ASSET).use { input ->
                temp.outputStream().use { output -> input.copyTo(output) }
            }
            // 先写临时文件再替换，避免半写文件被下次读取
            if (!temp.renameTo(target)) {
                // If renameTo fails, the temp file is copied over the target instead and then
                // deleted.
                temp.copyTo(target, overwrite = true)
                temp.delete()
            }
            return target
        }
    }
}
