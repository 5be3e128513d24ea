/*
 * Embeds each distinct question stem once at construction, stores the resulting vector per
 * question id, and then answers pairwise similarity queries by cosine over those vectors,
 * memoising each unordered pair. The init block fills vectors before sim can run. After that, sim
 * only reads vectors, grows the pair cache and bumps the two counters.
 */
package com.calneno.ui.study

import com.calneno.data.entity.Question
import kotlin.math.sqrt

/**
 * 基于语义向量(embedding)的题干相似度——[Simularity] 的一种实现。
 *
 * 构造时对每个不同题干只嵌入一次并建 qid→向量 表；[sim] 只查向量 + 余弦，结果按无序题对缓存。
 * 对称：sim(a,b)==sim(b,a)。
 *
 * 嵌入结果为 null，或向量维度与首个成功向量不一致的题，视为无向量，其 sim 全 0.0。
 */
class EmbeddingSimularity(
    questions: List<Question>,
    embed: (String) -> FloatArray?
) : Simularity {

    // qid → 题干向量（null = 该题干嵌入失败/维度不一致）。
    private val vectors: Map<Long, FloatArray?>
    // pair 键规范化为 Pair(min, max) 复用 Pair 的 equals/hashCode 对称去重。
    private val pairs = HashMap<Pair<Long, Long>, Float>(questions.size * 2)
    // 调用计数：sim 调用次数与实际计算余弦的次数。
    var lookups = 0
        private set
    var computations = 0
        private set
    // 构造期未能解析出向量的题数（嵌入失败/向量维度不一致），其 sim 全 0.0。
    val unresolvedCount: Int

    init {
        // 同题干只嵌入一次（去重）。
        val idsByStem = LinkedHashMap<String, MutableList<Long>>()
        for (q in questions) {
            idsByStem.getOrPut(q.stem) { ArrayList() }.add(q.id)
        }
        val resolved = HashMap<Long, FloatArray>(questions.size)
        val unresolved = HashSet<Long>()
        // 维度在首个成功向量时锁定，之后不一致的向量整组降级。
        var dim = -1
        for ((stem, ids) in idsByStem) {
            val v = embed(stem)
            if (v == null) {
                unresolved += ids
                continue
            }
            // The dimension is fixed by the first stem that embeds successfully, in question
            // order. For example, if that stem gives 384 floats, a later stem giving 512 floats
            // marks all of its ids unresolved.
            if (dim < 0) dim = v.size
            if (v.size != dim) {
                unresolved += ids
                continue
            }
            for (id in ids) resolved[id] = v
        }
        // 把题干向量摊回逐题 qid。
        val per = HashMap<Long, FloatArray?>(questions.size)
        for (q in questions) {
            // Ids whose stem failed get an explicit null entry, so every question id passed in has
            // a key in vectors.
            per[q.id] = resolved[q.id]
        }
        vectors = per
        unresolvedCount = questions.count { per[it.id] == null }
    }

    override fun sim(a: Long, b: Long): Float {
        lookups++
        if (a == b) return 1f
        val va = vectors[a] ?: return 0f
        val vb = vectors[b] ?: return 0f
        // The key puts the smaller id first, so sim(7, 3) and sim(3, 7) share the cache entry (3,
        // 7).
        val key = if (a < b) a to b else b to a
        pairs[key]?.let { return it }
        computations++
        // 余弦相似度，截到 [0, 1]。
        var dot = 0.0
        var na = 0.0
        var nb = 0.0
        // va and vb have the same length because every stored vector matched the locked dimension.
        for (i in va.indices) {
            val x = va[i].toDouble()
            val y = vb[i].toDouble()
            dot += x * y
            na += x * x
            nb += y * y
        }
        val denom = sqrt(na) * sqrt(nb)
        // A zero-length vector gives 0 instead of dividing by zero, and a negative cosine such as
        // -0.2 is clamped up to 0.
        val c = (if (denom == 0.0) 0.0 else dot / denom).toFloat().coerceIn(0f, 1f)
        pairs[key] = c
        return c
    }
}
