/*
 * Keeps offline model packs on disk under one root, one directory per pack id, with a sibling
 * ending in ".partial" as the staging area while a pack is being filled. scan reads each
 * directory's manifest and state file and checks payload sizes. It sorts directories into usable
 * packs, skipped names and broken names, and list, usages and installedBytes all run a fresh scan
 * on every call. commit must run only after the staging directory is filled: it rechecks sizes and
 * SHA-256 hashes, writes the manifest and state, then swaps staging into place through a ".old"
 * backup. Every method that takes an id builds its paths through dirOf or stagingDirOf, and
 * payload paths go through resolvePayloadFileUnder so they stay inside payload/.
 */
package com.calneno.modelpack

import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 离线模型包落盘仓库。
 *
 * 职责：磁盘上的真相是应用私有目录下的 per-pack 目录：
 * ```
 * <rootDir>/<packId>/                         正式启用目录（manifest.json + payload/ + state.json）
 * <rootDir>/<packId>.partial/                 下载/解压中的 staging（存在即"未启用"残留，可清理）
 * ```
 *
 * - **列出/扫描**：只把含合法 `manifest.json`、且 `manifest.id` == 目录名、且 payload 文件齐全
 *   的目录算有效项；损坏 manifest / payload 缺文件 / 目录名非法 → 进 skipped/broken 但不抛错。
 * - **撤销可审计**：每个包一份 `state.json`（`enabled`/`installedAt`），列出=读清单+校验+读状态；
 *   改启用状态只改 state.json，不动 payload。
 * - **校验**：安装前按 manifest.files 复核 sha256+size（防篡改/传输损坏），不对即整目录拒绝。
 *
 * 全程 I/O 走 IO。所有接受包 id 的接口强校验 `[a-z0-9-]{3,40}` 并确保拼出的路径不逃逸出
 * root（防 `..`/分隔符穿越删盘）。
 *
 * @property rootDir 离线模型包根目录（应用私有）；测试可指向临时目录。
 */
class ModelPackStore(
    private val root: File,
    private val now: () -> Long = System::currentTimeMillis,
) {
    /** 根目录（诊断/测试注入用）。 */
    val rootDir: File get() = root

    /** 指定包 id 的正式启用目录（不存在则不创建；含路径安全校验）。 */
    fun dirOf(id: String): File {
        // The id is matched against PackIdPattern before any path is built, and the built path
        // must then sit under root, so a bad id throws ModelPackStoreException instead of
        // returning a File.
        requireSafeId(id)
        val dir = File(root, id)
        assertUnderRoot(dir)
        return dir
    }

    /** 指定包 id 的下载 staging 目录（含路径安全校验）。 */
    fun stagingDirOf(id: String): File {
        requireSafeId(id)
        val dir = File(root, id + PARTIAL_SUFFIX)
        assertUnderRoot(dir)
        return dir
    }

    /**
     * 扫描磁盘：返回有效已安装包 + 被跳过/损坏的项（便于排查，不抛错）。
     * 降级：根目录不存在或非目录 → 空列表。
     */
    suspend fun scan(): ScanResult = withContext(Dispatchers.IO) {
        // listFiles returns null when root is missing or not a directory, and orEmpty turns that
        // into an empty scan; sorting by name keeps the result order stable between calls.
        val children = root.listFiles()?.filter { it.isDirectory }?.sortedBy { it.name }.orEmpty()
        val packs = ArrayList<InstalledPack>(children.size)
        val skipped = ArrayList<String>()
        val broken = ArrayList<String>()
        for (dir in children) {
            // A leftover "<id>.old" backup is not skipped here; its manifest id "abc" differs from
            // the directory name "abc.old", so it ends up in skippedIds.
            if (dir.name.endsWith(PARTIAL_SUFFIX)) continue // 下载中残留，交 cleanupPartials 处理
            val manifest = readManifest(dir)
            // For example, directory "abc" holding a manifest with id "abd" is skipped, so a pack
            // is only ever listed under the name its own manifest gives.
            if (manifest == null || manifest.id != dir.name) {
                // manifest 损坏/缺失/id 不匹配 → 跳过不崩（非法目录名也走到这里，绝不被误算项）
                skipped += dir.name
                continue
            }
            // Only existence and size are checked, so a file with the right length but corrupted
            // bytes still counts as installed here; verify is the call that hashes.
            if (!payloadComplete(dir, manifest)) {
                broken += dir.name
                continue
            }
            val state = readState(dir)
            packs += InstalledPack(
                manifest = manifest,
                enabled = state.enabled,
                installedAt = state.installedAt,
            )
        }
        ScanResult(packs = packs, skippedIds = skipped, brokenIds = broken)
    }

    /** 仅已安装项列表。 */
    suspend fun list(): List<InstalledPack> = scan().packs

    /** 按已安装包逐项列出占用（字节数）。 */
    suspend fun usages(): List<PackUsage> = scan().packs.map {
        // bytes is the manifest's declared sizeBytes, not a measurement of the files on disk,
        // unlike the count that delete returns.
        PackUsage(
            id = it.manifest.id,
            displayName = ModelPackCopy.packTitle(it.manifest.kind),
            bytes = it.manifest.sizeBytes,
        )
    }

    /** 已安装离线模型包总占用（字节）。 */
    suspend fun installedBytes(): Long = scan().packs.sumOf { it.manifest.sizeBytes }

    /**
     * 提交一个已下载解压到 [stagingDirOf]`(id)` 的包：安装前按 manifest 复核 sha256/size，
     * 通过则写 manifest+state.json 并把 staging 原子切到正式目录；不通过删 staging 抛错（防撒谎代码挂名/损坏入库）。
     * id 不一致（目录名 vs manifest.id）也拒绝，防错挂目录。
     */
    suspend fun commit(id: String, manifest: PackManifest): InstalledPack = withContext(Dispatchers.IO) {
        // Checked before any path is built, so the directory name always comes from the manifest
        // that is about to be written.
        if (id != manifest.id) {
            throw ModelPackStoreException("commit id=$id 与 manifest.id=${manifest.id} 不一致，拒绝安装（目录名必须来自清单）")
        }
        val staging = stagingDirOf(id)
        val target = dirOf(id)
        if (!staging.isDirectory) throw ModelPackStoreException("staging 目录不存在：${staging.path}（先下载再 commit）")

        // 安装前复核 manifest.files 的 sha256+size（防篡改/传输损坏）；不对即整目录拒绝
        verifyPayload(staging, manifest)?.let {
            // On a failed check the staging copy is removed, so the download has to be repeated
            // before commit can be tried again.
            staging.deleteRecursively()
            throw ModelPackStoreException("安装前校验失败，已删 staging：$it")
        }

        // 写 manifest 与 state.json（方便 list 离线读清单与状态，不依赖重新抓）
        val installedAt = now()
        // The manifest written is the in-memory object that was just verified, replacing any
        // manifest.json already present in staging.
        File(staging, MANIFEST_FILE).writeText(manifest.toJson(), Charsets.UTF_8)
        File(staging, STATE_FILE).writeText(
            JSONObject()
                .put("enabled", true)
                .put("installedAt", installedAt)
                .toString(),
            Charsets.UTF_8,
        )

        // 原子切到正式目录：rename 需同卷，staging 在 root 下天然同卷。
        // 稳健替换：先把旧正式目录 rename 到 .old，再 rename staging 进来，成功后删 .old；
        // 任一步失败回滚，保证摆脱"先删后切"时崩溃的丢包窗口。
        val backup = File(root, id + BACKUP_SUFFIX)
        // Clears a backup left by an earlier interrupted commit so the rename of the current
        // target into that name can succeed.
        backup.deleteRecursively()
        val replacedOld = target.exists()
        // If the old directory cannot be moved aside, it is left untouched and only staging is
        // discarded.
        if (replacedOld && !target.renameTo(backup)) {
            staging.deleteRecursively()
            throw ModelPackStoreException("替换旧目录失败（rename），已删除 staging：${target.path}")
        }
        // On failure the old pack is moved back from the backup name before staging is removed, so
        // the previously installed pack stays in place.
        if (!staging.renameTo(target)) {
            // rename 失败 → 回滚旧包
            if (replacedOld) backup.renameTo(target)
            staging.deleteRecursively()
            throw ModelPackStoreException("staging rename 到正式目录失败，已回滚：${target.path}")
        }
        // The backup is deleted only after the new directory is in place, so at each step one full
        // copy of the pack exists on disk.
        if (replacedOld) backup.deleteRecursively()
        InstalledPack(manifest = manifest, enabled = true, installedAt = installedAt)
    }

    /** 校验已安装包：全 payload 文件名/大小/sha256 都对才 Ok，否则 Broken 列出项（供排查/重下）。 */
    suspend fun verify(id: String): VerifyResult = withContext(Dispatchers.IO) {
        // Unlike scan, this hashes every listed file; an unreadable or mismatched manifest is
        // reported as a single missing "manifest.json" entry.
        val dir = dirOf(id)
        val manifest = readManifest(dir)
        if (manifest == null || manifest.id != dir.name) {
            return@withContext VerifyResult.Broken(missing = listOf(MANIFEST_FILE), mismatched = emptyList())
        }
        val missing = ArrayList<String>()
        val mismatched = ArrayList<String>()
        val payload = File(dir, PAYLOAD_DIR)
        for (file in manifest.files) {
            val f = resolvePayloadFile(payload, file.path)
            // Each path lands in at most one list, and a path rejected by resolvePayloadFile
            // counts as missing.
            if (f == null || !f.isFile) missing += file.path
            else if (f.length() != file.bytes) mismatched += file.path
            else if (!sha256Of(f).equals(file.sha256, ignoreCase = true)) mismatched += file.path
        }
        if (missing.isEmpty() && mismatched.isEmpty()) VerifyResult.Ok
        else VerifyResult.Broken(missing = missing, mismatched = mismatched)
    }

    /** 启用/停用已安装包（只改 state.json，不动 payload）。 */
    suspend fun setEnabled(id: String, enabled: Boolean) = withContext(Dispatchers.IO) {
        val dir = dirOf(id)
        val manifest = readManifest(dir)
        // Only the manifest is required; payload files are not checked before the enabled flag
        // changes.
        if (manifest == null || manifest.id != dir.name) {
            throw ModelPackStoreException("包未安装，不能改启用状态：$id")
        }
        val state = readState(dir)
        // installedAt is carried over from readState; if state.json was absent, the directory's
        // modification time is written and stays fixed from then on.
        File(dir, STATE_FILE).writeText(
            JSONObject()
                .put("enabled", enabled)
                .put("installedAt", state.installedAt)
                .toString(),
            Charsets.UTF_8,
        )
    }

    /**
     * 删除指定已安装包目录（正式目录 + 对应 staging），释放 payload 占用。
     * @return 删除前 payload 的字节数。不存在则为 0。
     */
    suspend fun delete(id: String): Long = withContext(Dispatchers.IO) {
        val dir = dirOf(id)
        val staging = stagingDirOf(id)
        // Measured before deletion by walking payload/, so files not listed in the manifest are
        // counted too; with no payload directory this is 0.
        val bytes = payloadBytes(dir)
        dir.deleteRecursively()
        staging.deleteRecursively()
        bytes
    }

    /** 清下载中残留的 staging 目录（断点/取消后遗留）——只删 `.partial`，不碰已安装。 */
    suspend fun cleanupPartials(): Int = withContext(Dispatchers.IO) {
        // Only directories ending in ".partial" are removed; the count includes only those deleted
        // completely, and a missing root gives 0.
        val partials = root.listFiles()?.filter { it.isDirectory && it.name.endsWith(PARTIAL_SUFFIX) }.orEmpty()
        var removed = 0
        for (p in partials) if (p.deleteRecursively()) removed++
        removed
    }

    // ---- 内部 ----

    private fun readManifest(dir: File): PackManifest? {
        val f = File(dir, MANIFEST_FILE)
        if (!f.isFile) return null
        val len = f.length()
        // Empty files and files over MAX_MANIFEST_BYTES are refused without reading, and any parse
        // failure also yields null.
        if (len <= 0L || len > MAX_MANIFEST_BYTES) return null
        return runCatching { PackManifest.fromJson(f.readText(Charsets.UTF_8)) }.getOrNull()
    }

    /**
     * A missing, blank or unparsable state.json gives enabled = true and the directory's
     * modification time; a missing "enabled" key also means true.
     */
    private fun readState(dir: File): PackPersistedState {
        val text = File(dir, STATE_FILE).takeIf { it.isFile }?.let {
            runCatching { it.readText(Charsets.UTF_8) }.getOrNull()
        }
        if (!text.isNullOrBlank()) {
            val obj = runCatching { JSONObject(text) }.getOrNull()
            if (obj != null) {
                return PackPersistedState(
                    enabled = obj.optBoolean("enabled", true),
                    installedAt = if (obj.has("installedAt") && !obj.isNull("installedAt"))
                        obj.optLong("installedAt", dir.lastModified()) else dir.lastModified(),
                )
            }
        }
        return PackPersistedState(enabled = true, installedAt = dir.lastModified())
    }

    /** 清单声明的 payload 文件是否都齐（存在且大小对；不算 sha256，扫描要快）。 */
    private fun payloadComplete(dir: File, manifest: PackManifest): Boolean {
        val payload = File(dir, PAYLOAD_DIR)
        // all returns true for an empty file list, so a manifest that lists no files always counts
        // as complete.
        return manifest.files.all {
            resolvePayloadFile(payload, it.path).let { f -> f != null && f.isFile && f.length() == it.bytes }
        }
    }

    /** 按 manifest 复核安装目录的 payload；通过返回 null，否则返回失败原因。 */
    internal fun verifyPayload(installDir: File, manifest: PackManifest): String? =
        verifyPayloadFiles(installDir, manifest)

    private fun resolvePayloadFile(payload: File, relativePath: String): File? =
        resolvePayloadFileUnder(payload, relativePath)

    private fun payloadBytes(dir: File): Long {
        val payload = File(dir, PAYLOAD_DIR)
        if (!payload.isDirectory) return 0L
        // Sums every regular file at any depth under payload/, not only those listed in the
        // manifest.
        return payload.walkTopDown().filter { it.isFile }.sumOf { it.length() }
    }

    /** id 须匹配 [PackIdPattern]（禁 `/`、`..`、盘符、空白），运行期防路径穿越删盘。 */
    private fun requireSafeId(id: String) {
        if (!PackIdPattern.matches(id)) {
            throw ModelPackStoreException("非法包 id：$id（要求 [a-z0-9-]{3,40}，不允许 /、..、盘符）")
        }
    }

    /** 防御性二次校验：拼出的目录必须在 root 之下（规范化后无 `..` 逃逸）。 */
    private fun assertUnderRoot(dir: File) {
        val rootPath = root.absoluteFile.normalize().path
        val dirPath = dir.absoluteFile.normalize().path
        // The separator is added so that a sibling such as "/data/packs2" does not pass as being
        // under "/data/packs"; root itself is also accepted.
        val rootPrefix = rootPath + File.separator
        if (dirPath != rootPath && !dirPath.startsWith(rootPrefix)) {
            throw ModelPackStoreException("路径越界：$dirPath 不在 $rootPath 下")
        }
    }

    companion object {
        const val MANIFEST_FILE = "manifest.json"
        const val STATE_FILE = "state.json"
        const val PAYLOAD_DIR = "payload"
        const val PARTIAL_SUFFIX = ".partial"
        private const val BACKUP_SUFFIX = ".old"
        /**
         * 1 MiB, that is 1,048,576 bytes.
         */
        private const val MAX_MANIFEST_BYTES = 1L * 1024L * 1024L
    }
}

/**
 * Missing files take priority in the returned reason: when some files are missing and others
 * mismatched, only the missing ones are named.
 */
internal fun verifyPayloadFiles(installDir: File, manifest: PackManifest): String? {
    val payloadRoot = File(installDir, ModelPackStore.PAYLOAD_DIR)
    val missing = mutableListOf<String>()
    val mismatch = mutableListOf<String>()
    for (entry in manifest.files) {
        val target = resolvePayloadFileUnder(payloadRoot, entry.path)
        when {
            target == null || !target.isFile -> missing.add(entry.path)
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
    // A non-null result from validatePackFilePath rejects the path before it is resolved.
    if (PackManifest.validatePackFilePath(relativePath) != null) return null
    val root = payloadDir.absoluteFile.normalize()
    val resolved = File(root, relativePath).absoluteFile.normalize()
    val rootPath = root.path
    // Reject paths that escape the payload directory.
    if (resolved.path != rootPath && !resolved.path.startsWith(rootPath + File.separator)) return null
    return resolved
}

internal fun sha256Of(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    // Read in buffer-sized chunks, so large payload files are never loaded into memory whole.
    file.inputStream().buffered().use { input ->
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
    }
    val bytes = digest.digest()
    val hex = CharArray(bytes.size * 2)
    for (index in bytes.indices) {
        // Masking turns the signed byte into 0..255; for example, byte -1 becomes 255, which is
        // written as "ff". The output is lowercase hex, and callers compare it ignoring case.
        val value = bytes[index].toInt() and 0xFF
        hex[index * 2] = HexDigits[value ushr 4]
        hex[index * 2 + 1] = HexDigits[value and 0x0F]
    }
    return String(hex)
}

private val HexDigits = "0123456789abcdef".toCharArray()
