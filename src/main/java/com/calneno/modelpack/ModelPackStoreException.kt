package com.calneno.modelpack

/** 模型包存储操作异常。 */
class ModelPackStoreException(message: String, cause: Throwable? = null) : Exception(message, cause)
