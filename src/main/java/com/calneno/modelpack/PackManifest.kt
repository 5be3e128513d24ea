/*
 * Turns manifest.json text into a fully checked, immutable PackManifest and writes one back out as
 * JSON. fromJson parses the root object, then checks the fields in a fixed order: schema, id,
 * kind, names, the optional minApp and downloadUrl, each files entry, and finally sizeBytes
 * against the sum of the file sizes. The first failed check throws a PackManifestException. The
 * private JSONObject helpers read values strictly, so no field is silently coerced, and
 * validatePackFilePath holds the path rules that fromJson applies to each file.
 */
package com.calneno.modelpack

import kotlin.math.floor
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** 合法包 id：小写字母、数字与连字符，3–40 位。 */
val PackIdPattern = Regex("[a-z0-9-]{3,40}")

/** 64 位十六进制 sha256 摘要。 */
private val Sha256Pattern = Regex("[0-9a-fA-F]{64}")

/**
 * 模型包清单（schema=1）已校验的不可变快照。
 * 解析即校验：不通过抛 [PackManifestException]，返回的实例满足 [fromJson] 列出的全部约束。
 */
data class PackManifest(
    val schema: Int,
    val id: String,
    val kind: PackKind,
    val displayName: String,
    val version: String,
    val minApp: String?,
    val sizeBytes: Long,
    val downloadUrl: String?,
    val files: List<PackFile>,
) {
    /** 序列化为 manifest.json 文本。 */
    fun toJson(): String = JSONObject().apply {
        put("schema", schema)
        put("id", id)
        put("kind", kind.name)
        put("displayName", displayName)
        put("version", version)
        // A null minApp is written as JSON null, so the key is always present. optionalString
        // reads that null back as absent, so the value survives a round trip through fromJson.
        put("minApp", minApp ?: JSONObject.NULL)
        put("sizeBytes", sizeBytes)
        put("downloadUrl", downloadUrl ?: JSONObject.NULL)
        put("files", JSONArray().apply {
            for (f in files) {
                put(JSONObject().apply {
                    put("path", f.path)
                    put("bytes", f.bytes)
                    // The same SHA_KEY constant is used for reading and writing, so the key name
                    // written here always matches the key that fromJson expects.
                    put(SHA_KEY, f.sha256)
                })
            }
        })
    }.toString()

    companion object {
        /** 本代码支持的 manifest schema 版本（不等于此值即拒绝）。 */
        const val SCHEMA = 1

        private const val SHA_KEY = "sha256"

        /**
         * 解析 + 校验 manifest.json；任一约束不满足抛 [PackManifestException]（消息说清哪条/哪个字段）。
         *  - id 过 [PackIdPattern]；
         *  - kind 必须是已知的 [PackKind]；
         *  - displayName / version 不能为空；
         *  - downloadUrl（可空）必须以 "https://" 起头；
         *  - files 非空，每条 path 合法且唯一、bytes>0、sha256 为 64 位十六进制；
         *  - sizeBytes == files 的 bytes 合计。
         */
        fun fromJson(json: String): PackManifest {
            // The JSONException is wrapped, so callers of fromJson only ever need to catch
            // PackManifestException.
            val root = try {
                JSONObject(json)
            } catch (e: JSONException) {
                throw PackManifestException("manifest 不是合法 JSON：${e.message}")
            }

            // Schema is checked before any other field, so a manifest with a different schema is
            // rejected whatever its other fields contain.
            val schema = root.requireInt("schema")
            if (schema != SCHEMA) {
                throw PackManifestException(
                    "schema 只认 $SCHEMA，读到 $schema（旧版本不认识新清单，宁可拒绝）",
                )
            }

            val id = root.requireString("id")
            if (!PackIdPattern.matches(id)) {
                throw PackManifestException("id 不合法：$id（要求 [a-z0-9-]{3,40}）")
            }

            val kindRaw = root.requireString("kind")
            val kind = PackKind.fromWire(kindRaw)

            val displayName = root.requireString("displayName")
            if (displayName.isBlank()) throw PackManifestException("displayName 不能为空")
            val version = root.requireString("version")
            if (version.isBlank()) throw PackManifestException("version 不能为空")

            // A blank minApp is stored as null, the same as a missing one.
            val minApp = root.optionalString("minApp")?.takeIf { it.isNotBlank() }

            // A blank downloadUrl becomes null before the https check, so an empty string passes
            // as "no URL" rather than failing that check.
            val downloadUrl = root.optionalString("downloadUrl")?.takeIf { it.isNotBlank() }
            if (downloadUrl != null && !downloadUrl.startsWith("https://")) {
                throw PackManifestException(
                    "downloadUrl 必须 https://：$downloadUrl（明文下载会被现代网络路径卡住）",
                )
            }

            // optJSONArray gives null both when the key is missing and when its value is not an
            // array, so both cases report the same message.
            val filesArr = root.optJSONArray("files")
                ?: throw PackManifestException("缺 files 或不是数组")
            if (filesArr.length() == 0) throw PackManifestException("files 不能为空")
            val files = ArrayList<PackFile>(filesArr.length())
            for (i in 0 until filesArr.length()) {
                val o = filesArr.optJSONObject(i)
                    ?: throw PackManifestException("files[$i] 不是对象")
                val path = o.requireString("path")
                val pathError = validatePackFilePath(path)
                if (pathError != null) throw PackManifestException("files[$i].$pathError")
                // Paths are compared as exact strings against the entries already accepted, so
                // "a/b" and "A/b" both pass.
                if (files.any { it.path == path }) {
                    throw PackManifestException(
                        "files 里 path 重复：$path（同一路径两份明细，install 时无法判定信哪份）",
                    )
                }
                val bytes = o.requireLong("bytes")
                if (bytes <= 0) throw PackManifestException("files[$i].bytes 必须 > 0，读到 $bytes")
                val sha = o.requireString(SHA_KEY)
                // Upper-case and lower-case hex digits are both accepted, and the digest is stored
                // exactly as written.
                if (!Sha256Pattern.matches(sha)) {
                    throw PackManifestException("files[$i].sha256 不是 64 位十六进制：$sha")
                }
                files.add(PackFile(path = path, bytes = bytes, sha256 = sha))
            }

            // Example: files with 4 and 6 bytes need sizeBytes of exactly 10; a value of 9 or 11
            // throws.
            val sizeBytes = root.requireLong("sizeBytes")
            val fileSum = files.sumOf { it.bytes }
            if (sizeBytes != fileSum) {
                throw PackManifestException(
                    "sizeBytes($sizeBytes) 与明细合计($fileSum)不一致 —— 总数必须由代码从 files 汇总，不抄文档估算",
                )
            }

            return PackManifest(
                schema = schema,
                id = id,
                kind = kind,
                displayName = displayName,
                version = version,
                minApp = minApp,
                sizeBytes = sizeBytes,
                downloadUrl = downloadUrl,
                files = files,
            )
        }

        /**
         * 包内相对路径校验：拒绝空路径 / 绝对路径 / 反斜杠 / `..` / 冒号 / 斜杠结尾 / 空段 / `.` 段，
         * 使路径落地后始终留在产物目录内。null=合法，否则返回说清原因的消息。
         */
        internal fun validatePackFilePath(path: String): String? = when {
            // The first matching case decides the message. For example, "/a/.." is reported as an
            // absolute path, not as containing "..".
            path.isBlank() -> "path 不能为空"
            path.startsWith("/") || path.startsWith("\\") -> "path 不能是绝对路径：$path"
            path.contains('\\') -> "path 不能含反斜杠：$path"
            // This is a substring test, so a name such as "a..b" is rejected too.
            path.contains("..") -> "path 不能含 ..：$path"
            path.contains(':') -> "path 不能含冒号（盘符 / NTFS 数据流）：$path"
            path.endsWith("/") -> "path 不能以斜杠结尾：$path"
            // 逐段检查：先遇到的空段或孤立“.”段决定报错内容。
            else -> path.split('/').firstNotNullOfOrNull { segment ->
                when {
                    // Example: "a//b" splits into "a", "", "b", and the empty middle segment
                    // triggers this message.
                    segment.isEmpty() -> "path 不能有空路径段：$path"
                    // Example: "./x" splits into "." and "x", so it fails here.
                    segment == "." -> "path 不能含 ./ 段：$path"
                    else -> null
                }
            }
        }

        // 字段必须存在且为字符串（org.json 取值会无声转型，显式收紧类型）
        private fun JSONObject.requireString(key: String): String {
            // A missing key and an explicit JSON null are both reported as a missing field.
            if (!has(key) || isNull(key)) throw PackManifestException("缺字段 $key")
            val v = opt(key)
            // Only real JSON strings are accepted, so a numeric value such as 5 is rejected rather
            // than turned into "5".
            return v as? String ?: throw PackManifestException("字段 $key 不是字符串")
        }

        private fun JSONObject.optionalString(key: String): String? {
            if (!has(key) || isNull(key)) return null
            val v = opt(key)
            return v as? String ?: throw PackManifestException("字段 $key 不是字符串")
        }

        private fun JSONObject.requireLong(key: String): Long {
            if (!has(key) || isNull(key)) throw PackManifestException("缺字段 $key")
            val v = opt(key)
            if (v !is Number) throw PackManifestException("字段 $key 不是数字")
            val d = v.toDouble()
            // Example: 2.0 passes and becomes 2, while 3.5, NaN or an infinite value throws.
            if (d.isNaN() || d.isInfinite() || d != floor(d)) {
                throw PackManifestException("字段 $key 必须是整数：$v")
            }
            return v.toLong()
        }

        private fun JSONObject.requireInt(key: String): Int {
            val l = requireLong(key)
            // Without this check, toInt would silently truncate. For example, 4294967297 would
            // become 1.
            if (l > Int.MAX_VALUE || l < Int.MIN_VALUE) {
                throw PackManifestException("字段 $key 超出 Int 范围：$l")
            }
            return l.toInt()
        }
    }
}
