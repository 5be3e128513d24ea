/*
 * Downloads a model pack zip over HTTP and streams only the manifest-listed entries into the
 * payload directory under a staging directory, then checks them against the manifest. download
 * does the work on the IO dispatcher. It checks the URL, resets staging, checks free disk space,
 * opens the URL through openWithRedirects and then runs extract and verifyPayloadFiles.
 * CountingInputStream sits between the network stream and the zip reader, so extract can report
 * progress in downloaded bytes. Most failure paths and cancellation delete the staging directory.
 * resolveRedirectLocation and hostPart turn a Location header value into a full URL for the next
 * hop.
 */
package com.calneno.modelpack

import java.io.BufferedInputStream
import java.io.File
import java.io.InputStream
import java.util.zip.ZipInputStream
import kotlin.coroutines.coroutineContext
import kotlin.io.deleteRecursively
import kotlin.io.use
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * 把一包从 [PackManifest.downloadUrl] 下载并解压到 staging 目录下的 `payload/`。
 *
 * [transport] 负责打开连接；[usableSpace] 给出目录所在盘的可用字节数。
 *
 * 解压完成后逐文件对照清单校验，对不上就是 [DownloadFailure.VERIFY]。不在清单里的条目直接跳过。
 */
open class PackDownloader(
    // 默认传输
    private val transport: PackHttpTransport = UrlPackHttpTransport(),
    // 查剩余空间，默认用真盘数
    private val usableSpace: (File) -> Long = File::getUsableSpace,
) {

    open suspend fun download(
        manifest: PackManifest,
        stagingDir: File,
        onProgress: (Float) -> Unit = {},
        isCancelled: () -> Boolean = { false },
    ): DownloadResult = withContext(Dispatchers.IO) {
        // A missing URL returns before the try block, so the staging directory is left as it was.
        val url = manifest.downloadUrl
            ?: return@withContext DownloadResult.Failed(
                DownloadFailure.NOT_PUBLISHED,
            )
        try {
            // Checked before any deletion or network work, so a request cancelled up front only
            // clears staging.
            if (isCancelled()) return@withContext cancelAndClean(stagingDir)

            // 先清掉旧的 staging，再建 payload 目录

            stagingDir.deleteRecursively()

            val payloadRoot = File(stagingDir, ModelPackStore.PAYLOAD_DIR)

            // mkdirs returns false when the directory already exists, so the isDirectory check
            // keeps that case from failing; this path does not delete staging.
            if (!payloadRoot.mkdirs() && !payloadRoot.isDirectory) {
                return@withContext DownloadResult.Failed(
                    DownloadFailure.NETWORK,
                    "建不了暂存目录：${stagingDir.path}",
                )
            }

            onProgress(0f)

            val available = usableSpace(stagingDir) // 开连接前先查剩余空间
            // 清单大小 + 10% + 固定余量
            val requiredBytes = manifest.sizeBytes + manifest.sizeBytes / 10 + SPACE_MARGIN_BYTES

            // Example: sizeBytes of 100 MB (104,857,600) needs 104,857,600 + 10,485,760 +
            // 20,971,520 = 136,314,880 bytes, reported as 130MB.
            if (available < requiredBytes) {
                stagingDir.deleteRecursively()

                return@withContext DownloadResult.Failed(
                    DownloadFailure.SPACE,
                    "可用 ${available / MB}MB，预计需要 ${requiredBytes / MB}MB",
                )
            }

            val response = openWithRedirects(url)

            if (response !is PackHttpResponse.Ok) {
                stagingDir.deleteRecursively()

                return@withContext when (response) {
                    is PackHttpResponse.Failed -> DownloadResult.Failed(DownloadFailure.HTTP, response.reason)
                    is PackHttpResponse.Redirect -> DownloadResult.Failed(
                        DownloadFailure.HTTP,
                        "重定向后仍没有内容（HTTP ${response.code}）",
                    )
                    is PackHttpResponse.Ok -> error("上面已经排除了 Ok")
                }
            }

            // The counter wraps the raw response stream below the zip reader, so count measures
            // compressed bytes pulled from the network, including buffered read-ahead.
            val counting = CountingInputStream(response.stream)

            // use closes the response stream even when extract throws.
            counting.use {
                extract(
                    manifest = manifest,
                    counting = it,
                    contentLength = response.contentLength,
                    stagingDir = stagingDir,
                    onProgress = onProgress,
                    isCancelled = isCancelled,
                )
            }

            // A non-null reason from verification becomes a VERIFY failure, and the extracted
            // files are discarded.
            verifyPayloadFiles(stagingDir, manifest)?.let { reason ->
                stagingDir.deleteRecursively()

                return@withContext DownloadResult.Failed(DownloadFailure.VERIFY, reason)
            }

            onProgress(1f)

            DownloadResult.Success(stagingDir)
        } catch (e: PackCancelledException) {
            cancelAndClean(stagingDir)
        } catch (e: PackArchiveException) {
            stagingDir.deleteRecursively()

            DownloadResult.Failed(
                DownloadFailure.ARCHIVE,
                e.message,
            )
        } catch (e: CancellationException) {
            // This catch must stay ahead of the generic Exception catch, because
            // CancellationException is itself an Exception and would otherwise be reported as
            // NETWORK.
            stagingDir.deleteRecursively()

            throw e // 协程取消要往上传，不能吞成 Failed
        } catch (e: Exception) {
            // Transport and file errors end up here, reported as NETWORK with the message or, if
            // there is none, the exception's class name.
            stagingDir.deleteRecursively()

            DownloadResult.Failed(
                DownloadFailure.NETWORK,
                e.message ?: e.javaClass.simpleName,
            )
        }
    }

    /** 整目录清掉再回 Cancelled */
    private fun cancelAndClean(stagingDir: File): DownloadResult {
        stagingDir.deleteRecursively()

        return DownloadResult.Cancelled
    }

    /** 自己跟重定向，最多 [MAX_REDIRECTS] 次 */
    private fun openWithRedirects(url: String): PackHttpResponse {
        var current = url

        // 首跳 + 5 跳，第 6 个 Redirect 才算超
        for (hop in 0..MAX_REDIRECTS) {
            val response = transport.open(current)

            if (response !is PackHttpResponse.Redirect) return response

            // Each Location is resolved against the URL that returned it, so a chain of relative
            // redirects walks correctly; a null from the resolver ends the loop with Failed.
            current = resolveRedirectLocation(current, response.location)

                ?: return PackHttpResponse.Failed(
                    "HTTP ${response.code}，但服务端没给可跟随的重定向地址",
                )
        }

        return PackHttpResponse.Failed("重定向超过 $MAX_REDIRECTS 次仍未拿到内容")
    }

    /**
     * 流式把 zip 里清单列出的文件展开进 payload，边解边报进度
     * （已读的下载字节数比 [contentLength]，总长未知时不报）。
     */
    private suspend fun extract(
        manifest: PackManifest,
        counting: CountingInputStream,
        contentLength: Long,
        stagingDir: File,
        onProgress: (Float) -> Unit,
        isCancelled: () -> Boolean,
    ) {
        // If the manifest lists the same path twice, associateBy keeps the last spec.
        val files = manifest.files.associateBy { it.path } // 按路径索引清单，不在清单里的条目跳过

        val payloadRoot = File(stagingDir, ModelPackStore.PAYLOAD_DIR)

        // 先偷看前两个字节，确认是 PK 开头的 zip

        val buffered = BufferedInputStream(counting, BUFFER_BYTES).apply { mark(ZIP_MAGIC_SIZE) }

        val magic = ByteArray(ZIP_MAGIC_SIZE)

        // An empty or one-byte body gives magicRead of -1 or 1, so it fails the zip check instead
        // of reaching ZipInputStream.
        val magicRead = buffered.read(magic)

        // reset works because mark(2) covers the two bytes just read, so ZipInputStream still sees
        // the PK header.
        buffered.reset()

        val isZip = magicRead == ZIP_MAGIC_SIZE

            && magic[0] == 'P'.code.toByte()
            && magic[1] == 'K'.code.toByte()

        if (!isZip) throw PackArchiveException("下载到的内容不是 zip 包（缺少 PK 头）")

        ZipInputStream(buffered).use { zip ->
            while (true) {
                // Both cancellation sources are polled before every entry and every buffer chunk:
                // isCancelled leads to the Cancelled result, while ensureActive throws a
                // CancellationException that download rethrows.
                if (isCancelled()) throw PackCancelledException()

                coroutineContext.ensureActive()

                // Errors while reading entry headers become ARCHIVE failures; a null entry means
                // the end of the archive.
                val entry = try {
                    zip.nextEntry
                } catch (e: Exception) {
                    throw PackArchiveException("zip 结构错误：${e.message}")
                } ?: break

                if (entry.isDirectory) continue // 目录条目不自建——真实文件落盘会连父目录一起建出来

                // Entry names must match manifest paths exactly; the bytes of an unlisted entry
                // are skipped by the next nextEntry call.
                val spec = files[entry.name] ?: continue

                // A null result aborts the whole download as ARCHIVE, not just this entry.
                val outFile = resolvePayloadFileUnder(payloadRoot, spec.path)

                    ?: throw PackArchiveException("条目路径越界：${spec.path}")

                // The mkdirs result is ignored; if the directory cannot be made, outputStream
                // throws and download reports NETWORK.
                outFile.parentFile?.mkdirs()

                // An existing file is overwritten, so if an entry name repeats in the zip, the
                // later copy wins.
                outFile.outputStream().buffered().use { out ->
                    val buf = ByteArray(BUFFER_BYTES)

                    while (true) {
                        if (isCancelled()) throw PackCancelledException()

                        coroutineContext.ensureActive()

                        val n = try {
                            zip.read(buf)
                        } catch (e: Exception) {
                            throw PackArchiveException("读 zip 失败：${e.message}")
                        }

                        if (n < 0) break
                        out.write(buf, 0, n)

                        // Example: 5,000,000 bytes read of a 10,000,000-byte contentLength reports
                        // 0.5; the clamp holds the value at 1 if more bytes arrive than announced.
                        if (contentLength > 0) {
                            onProgress((counting.count.toFloat() / contentLength).coerceIn(0f, 1f))
                        }
                    }
                }
            }
        }

        // 逐文件校验留给 download() 里的 verifyPayloadFiles()
    }

    /** 数已读字节数的输入流包装 */
    private class CountingInputStream(private val delegate: InputStream) : InputStream() {
        var count: Long = 0 // 已读的字节数
            private set

        override fun read(): Int = delegate.read()
            .also { if (it >= 0) count += 1 }

        /**
         * EOF (-1) and zero-length reads leave count unchanged.
         */
        override fun read(b: ByteArray, off: Int, len: Int): Int = delegate.read(b, off, len)
            .also { if (it > 0) count += it.toLong() }

        override fun close() = delegate.close() // ZipInputStream/BufferedInputStream 嵌套关闭时链式传到底
    }

    /**
     * Both exception types are private and are always caught inside download, so callers only ever
     * see a DownloadResult.
     */
    private class PackCancelledException : Exception("下载已取消")
    private class PackArchiveException(message: String) : Exception(message)

    companion object {
        const val USER_AGENT = "CalneNo-PackDownloader"
        const val TIMEOUT_MILLIS = 20_000
        const val MAX_REDIRECTS = 5 // 首跳 + 5 跳，第 6 个 Redirect 才算超

        private const val BUFFER_BYTES = 8_192 // 读写缓冲区大小
        private const val ZIP_MAGIC_SIZE = 2 // 'P','K' 俩字节

        /**
         * 20 MiB, i.e. 20,971,520 bytes.
         */
        private const val SPACE_MARGIN_BYTES = 20L * 1024 * 1024
        private const val MB = 1024L * 1024
    }
}

/**
 * 解析 HTTP 重定向的 Location（响应头值，可能是 `Location: xxx` 的 xxx；null / 空返回 null）。
 * 绝对 URL 原样用；协议相对 `//host/...` 按 base scheme 补；绝对路径 `/x` 沿用 base 的 scheme+host+端口
 * 补；否则按 base 路径的相对引用补。
 */
internal fun resolveRedirectLocation(base: String, location: String?): String? {
    // Null, empty or whitespace-only values give null, which openWithRedirects turns into a Failed
    // response.
    val target = location?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    // For a relative target, everything after the last slash of base is replaced, so base ending
    // in dir/file with target next gives dir/next.
    return when {
        target.indexOf("://") >= 0 -> target // 绝对 URL
        // Only the scheme of base is kept; with an https base, the target becomes https: followed
        // by the target as given.
        target.startsWith("//") -> base.substringBefore("://") + ":" + target // scheme-relative
        target.startsWith("/") -> base.substringBefore("://") + "://" + hostPart(base) + target
        else -> base.substringBeforeLast('/') + "/" + target
    }
}

/** base URL 里的 host 和端口（不含 scheme 和路径）；无 scheme 或 host 为空时返回原串。 */
private fun hostPart(url: String): String {
    val schemeEnd = url.indexOf("://")
    if (schemeEnd < 0) return url
    val afterScheme = url.substring(schemeEnd + 3)
    return afterScheme.substringBefore('/').let {
        // 端口一并保留：重定向到绝对路径仍在同一台服务器上
        if (it.isEmpty()) url else it
    }
}
