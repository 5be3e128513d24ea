/*
 * Three phases of a load: in progress, ready, or failed.
 */
package com.calneno.ui.study

enum class DictStorePhase {
    LOADING,
    READY,
    FAILED,
}
