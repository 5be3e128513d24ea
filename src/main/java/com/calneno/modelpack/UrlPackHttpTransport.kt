/*
 * Each call opens one GET request and maps it to a PackHttpResponse. A 2xx status gives Ok, a 3xx
 * gives Redirect, and any other status or IOException gives Failed. Only Ok leaves the connection
 * open, so the caller must close its stream.
 */
package com.calneno.modelpack

import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * 基于 [URL] + [HttpURLConnection] 的 HTTP 实现。
 *
 * 收到 3xx 就断连返回 [PackHttpResponse.Redirect]，不自动跟随。
 */
class UrlPackHttpTransport(
    private val timeoutMillis: Int = PackDownloader.TIMEOUT_MILLIS,
) : PackHttpTransport {

    override fun open(url: String): PackHttpResponse {
        // A malformed URL string throws MalformedURLException, which is an IOException, so it
        // becomes Failed before any request is sent.
        val connection = try {
            (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = timeoutMillis
                readTimeout = timeoutMillis
                // 不自动跟随重定向，交给调用方处理
                instanceFollowRedirects = false
                setRequestProperty("User-Agent", PackDownloader.USER_AGENT)
            }
        } catch (e: IOException) {
            return PackHttpResponse.Failed("URL 打不开：${e.message}")
        }
        return try {
            // Reading responseCode is what sends the request, so network errors surface here and
            // are caught below.
            val code = connection.responseCode
            when (code) {
                in 200..299 -> {
                    val stream: InputStream = DisconnectingStream(connection.inputStream, connection)
                    // contentLengthLong is -1 when the server sends no length.
                    PackHttpResponse.Ok(stream, connection.contentLengthLong)
                }
                in 300..399 -> {
                    // Location is null if the server omitted it, and it is passed through
                    // unchanged.
                    val location = connection.getHeaderField("Location")
                    connection.disconnect()
                    PackHttpResponse.Redirect(location, code)
                }
                else -> {
                    connection.disconnect()
                    PackHttpResponse.Failed("HTTP $code")
                }
            }
        } catch (e: IOException) {
            connection.disconnect()
            PackHttpResponse.Failed("网络异常：${e.message}")
        }
    }

    /** 关闭流时断开连接。 */
    private class DisconnectingStream(
        stream: InputStream,
        private val connection: HttpURLConnection,
    ) : FilterInputStream(stream) {
        override fun close() {
            try {
                // The finally block makes disconnect run even if closing the underlying stream
                // throws.
                super.close()
            } finally {
                connection.disconnect()
            }
        }
    }
}
