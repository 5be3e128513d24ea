package com.calneno.modelpack

import java.io.InputStream

/** GET 响应。 */
sealed interface PackHttpResponse {
    /** 成功，stream 是响应体流；contentLength 为 Content-Length。 */
    class Ok(val stream: InputStream, val contentLength: Long) : PackHttpResponse
    /** HTTP 重定向，location 为 Location 头原值（可能相对路径），调用方 resolve 后再请求。 */
    class Redirect(val location: String?, val code: Int) : PackHttpResponse
    /** 失败，reason 为可读描述。 */
    data class Failed(val reason: String) : PackHttpResponse
}
