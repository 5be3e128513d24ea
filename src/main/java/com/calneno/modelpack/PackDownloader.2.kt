package com.calneno.modelpack

/**
 * 解析 HTTP 重定向的 Location（响应头值，可能是 `Location: xxx` 的 xxx；null / 空返回 null）。
 * 绝对 URL 原样用；协议相对 `//host/...` 按 base scheme 补；绝对路径 `/x` 沿用 base 的 scheme+host
 * 补；否则按 base 路径的相对引用补。
 */
internal fun resolveRedirectLocation(base: String, location: String?): String? {
    // Null, empty or whitespace-only Location yields null; otherwise the value is used with
    // surrounding spaces trimmed.
    val target = location?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    return when {
        target.indexOf("://") >= 0 -> target // 绝对 URL
        target.startsWith("//") -> base.substringBefore("://") + ":" + target // scheme-relative
        target.startsWith("/") -> base.substringBefore("://") + "://" + hostPart(base) + target
        else -> base.substringBeforeLast('/') + "/" + target
    }
}

/** base URL 里的 host（不含 scheme、端口和路径）；无 scheme 或 host 为空时返回原串。 */
private fun hostPart(url: String): String {
    val schemeEnd = url.indexOf("://")
    if (schemeEnd < 0) return url
    val afterScheme = url.substring(schemeEnd + 3)
    return afterScheme.substringBefore('/').substringBefore(':').let {
        // 只保留 host，不带端口
        if (it.isEmpty()) url else it
    }
}
