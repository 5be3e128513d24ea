package com.calneno.modelpack

/**
 * manifest 解析或校验失败。消息说清是哪条约束 / 哪个字段——例：`sizeBytes(10) 与明细合计(9)不一致`。
 */
class PackManifestException(message: String) : Exception(message)
