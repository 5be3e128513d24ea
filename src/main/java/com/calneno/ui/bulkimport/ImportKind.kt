/*
 * Defines the four bulk-import kinds with display labels; a route string maps back by exact
 * constant name, and anything else becomes WORD.
 */
package com.calneno.ui.bulkimport

/** 批量导入的四种内容；常量名即路由里的 kind。 */
enum class ImportKind(val label: String) {
    WORD("单词"),
    QUESTION("题目"),
    EXCERPT("书摘"),
    MISTAKE("错题"),
    ;

    companion object {
        /** 路由里的 kind 串；认不出的按单词处理。 */
        fun fromRoute(value: String): ImportKind = entries.firstOrNull { it.name == value } ?: WORD
    }
}
