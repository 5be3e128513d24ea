package com.calneno.data.memory

/** 4-way review rating. */
enum class KernelRating { AGAIN, HARD, GOOD, EASY }
