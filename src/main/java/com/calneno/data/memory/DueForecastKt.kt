@file:JvmName("DueForecastKt")

package com.calneno.data.memory

/** Default inflow weights spreading load over the days after an event. */
internal fun defaultInflow(): DoubleArray = doubleArrayOf(0.5, 0.3, 0.2)
