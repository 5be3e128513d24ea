package com.calneno.data.repository

import com.calneno.data.dao.ReviewLogDao
import com.calneno.data.entity.ReviewLog

/** Review history, read by the calibration. */
class ReviewLogRepository(private val dao: ReviewLogDao) {
    suspend fun getAll(): List<ReviewLog> = dao.getAll()
}
