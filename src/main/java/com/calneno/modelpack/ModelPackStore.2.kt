package com.calneno.modelpack

import java.io.File
import java.security.MessageDigest

/**
 * Returns null only when every entry exists and matches length and hash; an empty manifest passes.
 * Missing files take precedence over mismatches.
 */
internal fun verifyPayloadFiles(installDir: File, manifest: PackManifest): String? {
    val payloadRoot = File(installDir, "payload")
    val missing = mutableListOf<String>()
    val mismatch = mutableListOf<String>()
    for (entry in manifest.files) {
        val target = resolvePayloadFileUnder(payloadRoot, entry.path)
        when {
            target == null || !target.isFile -> missing.add(entry.path)
            // Length is checked first so a wrong-sized file is rejected without hashing.
            target.length() != entry.bytes -> mismatch.add(entry.path)
            !sha256Of(target).equals(entry.sha256, ignoreCase = true) -> mismatch.add(entry.path)
        }
    }
    return when {
        missing.isNotEmpty() -> "缺文件：${missing.joinToString("、")}"
        mismatch.isNotEmpty() -> "sha256/长度不符：${mismatch.joinToString("、")}"
        else -> null
    }
}

internal fun resolvePayloadFileUnder(payloadDir: File, relativePath: String): File? {
    // A non-null validator result rejects the path.
    if (com.calneno.modelpack.PackManifest.validatePackFilePath(relativePath) != null) return null
    val root = payloadDir.absoluteFile.normalize()
    val resolved = File(root, relativePath).absoluteFile.normalize()
    val rootPath = root.path
    // Reject paths that escape the payload directory.
    if (resolved.path != rootPath && !resolved.path.startsWith(rootPath + File.separator)) return null
    return resolved
}

internal fun sha256Of(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().buffered().use { input ->
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
    }
    val bytes = digest.digest()
    // Two lowercase hex characters per byte, so SHA-256 yields 64 characters.
    val hex = CharArray(bytes.size * 2)
    for (index in bytes.indices) {
        val value = bytes[index].toInt() and 0xFF
        hex[index * 2] = HexDigits[value ushr 4]
        hex[index * 2 + 1] = HexDigits[value and 0x0F]
    }
    return String(hex)
}

private val HexDigits = "0123456789abcdef".toCharArray()
