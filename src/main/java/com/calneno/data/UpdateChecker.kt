/*
 * Fetches a small JSON release description over HTTP on the IO dispatcher and compares its version
 * with the running one. serverUrl is volatile, so a value set from the settings on one thread is
 * seen by check on another. Every failure path, such as a blank URL, a non-200 reply, a timeout or
 * a missing JSON key, ends in Unavailable rather than an exception.
 */
package com.calneno.data

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 启动时的更新检查：从发布信息服务器（[serverUrl] 下的 `update/release.json`）读最新版本，
 * 与当前版本比较。服务器未设置、连不上或数据读不懂时回 [UpdateCheck.Unavailable]，应用照常打开。
 */
object UpdateChecker {
    /** 发布信息服务器地址（设置项 updateServerUrl）；空串 = 未设置，不联网。 */
    @Volatile
    var serverUrl: String = ""

    private const val RELEASE_PATH = "update/release.json"
    /**
     * Used for both the connect and the read timeout, so a dead server fails within about ten
     * seconds.
     */
    private const val TIMEOUT_MILLIS = 5_000

    /** 检查结果。 */
    sealed interface UpdateCheck {
        /** 服务器发布了比当前更新的版本；[downloadUrl] 是安装包地址。 */
        data class Newer(val version: String, val downloadUrl: String) : UpdateCheck
        /** 当前已是最新。 */
        data object UpToDate : UpdateCheck
        /** 检查做不成（未设置 / 连不上 / 数据不对）。 */
        data object Unavailable : UpdateCheck
    }

    suspend fun check(currentVersion: String): UpdateCheck = withContext(Dispatchers.IO) {
        val base = serverUrl.trim().trimEnd('/')
        if (base.isEmpty()) return@withContext UpdateCheck.Unavailable
        // runCatching turns a malformed URL, an I/O error or a JSONException into Unavailable
        // through getOrDefault.
        runCatching {
            val url = URL("$base/$RELEASE_PATH")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = TIMEOUT_MILLIS
                readTimeout = TIMEOUT_MILLIS
            }
            try {
                // Any status other than 200, redirects included, counts as Unavailable; the
                // finally block still disconnects.
                if (conn.responseCode != HttpURLConnection.HTTP_OK) return@runCatching UpdateCheck.Unavailable
                val release = JSONObject(conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) })
                val version = release.getString("version")
                // A relative downloadUrl is resolved against the release file's own address.
                val downloadUrl = URL(url, release.getString("downloadUrl")).toString()
                // Only a strictly higher server version yields Newer; an equal or lower one is
                // UpToDate.
                if (compareVersions(version, currentVersion) > 0) UpdateCheck.Newer(version, downloadUrl)
                else UpdateCheck.UpToDate
            } finally {
                conn.disconnect()
            }
        }.getOrDefault(UpdateCheck.Unavailable)
    }

    /** 按点分数字段比较版本号（"1.10" > "1.9"；缺的段按 0，非数字段按 0）。 */
    fun compareVersions(a: String, b: String): Int {
        // Example: "1.10" vs "1.9" gives [1,10] and [1,9], and 10 > 9 returns a positive value;
        // "1.2-beta" gives [1,0] because "2-beta" is not a number.
        val pa = a.trim().split('.').map { it.toIntOrNull() ?: 0 }
        val pb = b.trim().split('.').map { it.toIntOrNull() ?: 0 }
        // Missing parts count as 0, so "1.0" and "1" compare equal.
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val c = pa.getOrElse(i) { 0 }.compareTo(pb.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        return 0
    }
}
