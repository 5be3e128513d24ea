/*
 * Verification outcome: Ok, or Broken listing missing and mismatched entries.
 */
package com.calneno.modelpack

sealed interface VerifyResult {
    data object Ok : VerifyResult
    data class Broken(val missing: List<String>, val mismatched: List<String>) : VerifyResult
}
