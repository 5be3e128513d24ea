package com.calneno.data.remote

import com.calneno.util.importer.DictBookInfo

/**
 * 目录加载结果：书目列表加上一个来源标记。
 */
data class CatalogueResult(
    val books: List<DictBookInfo>,
    /** true 表示数据取自网络。 */
    val fromNetwork: Boolean,
)
