package com.calneno.util.importer

/**
 * 词库目录里的一本词书。
 *
 * @property id        书目 id（记入 word_lists.sourceId）
 * @property name      书名
 * @property wordCount 词数
 * @property url       单词文件地址，相对目录地址解析
 */
data class DictBookInfo(
    val id: String,
    val name: String,
    val wordCount: Int,
    val url: String,
)
