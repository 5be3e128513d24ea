/*
 * Declares three levels whose ordinals run 0 for OFF, 1 for SOFT and 2 for STRONG.
 */
package com.calneno.data

enum class GlassLevel { OFF, SOFT, STRONG }
