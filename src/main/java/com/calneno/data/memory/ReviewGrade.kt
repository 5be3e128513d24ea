package com.calneno.data.memory

/** How cleanly a review went. */
enum class ReviewGrade { RECALL, VAGUE, FORGET }
