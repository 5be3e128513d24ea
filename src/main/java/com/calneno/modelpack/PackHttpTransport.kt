package com.calneno.modelpack

/** 平台 HTTP GET 实现接口。 */
interface PackHttpTransport {
    /** 发 GET，**不跟随重定向**（返回 Redirect 时由调用方手动跟）。 */
    fun open(url: String): PackHttpResponse
}
