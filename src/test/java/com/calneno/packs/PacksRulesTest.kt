/*
 * Plain JUnit tests, needing no activity, of the rules behind model packs and app updates. They
 * cover manifest validation, path containment, store commit, scan and verify, status rows, budget
 * decisions, redirect resolution, download failure reasons with a fake transport, and version
 * comparison. They build their packs with the shared Packs helpers, and the store tests work in a
 * fresh temporary directory. Each manifest check starts from one valid manifest and changes a
 * single field, so each failure can only come from the rule under test.
 */
package com.calneno.packs

import com.calneno.data.UpdateChecker
import com.calneno.modelpack.BudgetGuard
import com.calneno.modelpack.DownloadFailure
import com.calneno.modelpack.DownloadResult
import com.calneno.modelpack.ModelPackCopy
import com.calneno.modelpack.ModelPackRows
import com.calneno.modelpack.ModelPackStore
import com.calneno.modelpack.ModelPackStoreException
import com.calneno.modelpack.PackDownloader
import com.calneno.modelpack.PackHttpResponse
import com.calneno.modelpack.PackHttpTransport
import com.calneno.modelpack.PackKind
import com.calneno.modelpack.PackManifest
import com.calneno.modelpack.PackManifestException
import com.calneno.modelpack.PackRowStatus
import com.calneno.modelpack.PackSeed
import com.calneno.modelpack.PackUsage
import com.calneno.modelpack.VerifyResult
import com.calneno.modelpack.resolvePayloadFileUnder
import com.calneno.modelpack.resolveRedirectLocation
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class PacksRulesTest {
    /**
     * The file lengths are 7 and 2 bytes, so the valid manifest declares 9 bytes in all.
     */
    private val files = mapOf("model.bin" to "weights".toByteArray(), "cfg/vocab.txt" to "ab".toByteArray())
    private val valid = Packs.manifest("voice-tts", PackKind.VOICE_TTS, files, url = "https://packs.invalid/voice-tts.zip")

    /**
     * Serialises the valid manifest, applies one change to its JSON and expects parsing to throw
     * PackManifestException.
     */
    private fun rejects(change: JSONObject.() -> Unit) {
        val json = JSONObject(valid.toJson()).apply(change).toString()
        assertThrows(PackManifestException::class.java) { PackManifest.fromJson(json) }
    }

    /**
     * Narrows a change to the i-th entry of the files array.
     */
    private fun fileAt(i: Int, change: JSONObject.() -> Unit): JSONObject.() -> Unit = {
        getJSONArray("files").getJSONObject(i).change()
    }

    @Test
    fun manifestParsesItsOwnJsonAndRejectsEachBrokenRule() {
        assertEquals(valid, PackManifest.fromJson(valid.toJson()))
        // A blank downloadUrl parses as null rather than failing.
        assertNull(PackManifest.fromJson(JSONObject(valid.toJson()).put("downloadUrl", " ").toString()).downloadUrl)
        // Each line breaks one rule: schema other than 1, an id with capitals or an underscore, a
        // lower-case kind, a blank version, a non-https URL, a size that is not the files' sum or
        // not an integer, and an empty file list.
        rejects { put("schema", 2) }
        rejects { put("id", "Voice_TTS") }
        rejects { put("kind", "voice_tts") }
        rejects { put("version", " ") }
        rejects { put("downloadUrl", "http://packs.invalid/x.zip") }
        rejects { put("sizeBytes", valid.sizeBytes + 1) }
        rejects { put("sizeBytes", 9.5) }
        rejects { put("files", JSONArray()) }
        // Per file, a hash that is not 64 hex characters, a zero length or a path repeated from
        // another entry is refused.
        rejects(fileAt(0) { put("sha256", "abc") })
        rejects(fileAt(0) { put("bytes", 0) })
        rejects(fileAt(1) { put("path", "model.bin") })
        // Paths with a parent step, a leading slash, a backslash, an empty or dot segment, a colon
        // or a trailing slash are all refused.
        for (bad in listOf("../x", "/abs", "a\\b", "a//b", "./a", "c:x", "dir/")) rejects(fileAt(0) { put("path", bad) })
        // Text that is not JSON also surfaces as PackManifestException.
        assertThrows(PackManifestException::class.java) { PackManifest.fromJson("not json") }
    }

    @Test
    fun pathsNeverLeaveTheirRoots() = runBlocking {
        val root = Files.createTempDirectory("packs").toFile()
        val store = ModelPackStore(root)
        // Each of these ids is refused before any directory is made from it.
        for (id in listOf("../x", "a/b", "AB", "x")) {
            assertThrows(ModelPackStoreException::class.java) { store.dirOf(id) }
        }
        // Staging is a sibling of the pack directory with a .partial suffix.
        assertEquals(File(root, "voice-tts.partial"), store.stagingDirOf("voice-tts"))
        val payload = File(root, "p")
        // A path that climbs out of the payload root resolves to null; one inside it resolves to
        // an absolute file.
        assertNull(resolvePayloadFileUnder(payload, "a/../../b"))
        assertEquals(File(payload, "a/b.bin").absoluteFile, resolvePayloadFileUnder(payload, "a/b.bin"))
        // commit refuses a manifest whose id differs from the directory, and a payload that doesn't verify.
        assertThrows(ModelPackStoreException::class.java) { runBlocking { store.commit("voice-asr", valid) } }
        Packs.install(root, valid, files)
        File(root, "voice-tts").renameTo(store.stagingDirOf("voice-tts"))
        // The replacement has the same length, 7 bytes, as the original, so only the hash check
        // can catch it.
        File(store.stagingDirOf("voice-tts"), "payload/model.bin").writeText("WEIGHTS")
        assertThrows(ModelPackStoreException::class.java) { runBlocking { store.commit("voice-tts", valid) } }
        // A commit that fails verification deletes the staging directory.
        assertFalse(store.stagingDirOf("voice-tts").exists())

        // scan: a good pack is listed, a missing payload file is broken, a foreign directory skipped.
        Packs.install(root, valid, files)
        val asr = Packs.manifest("voice-asr", PackKind.VOICE_ASR, files)
        Packs.install(root, asr, files, omit = "cfg/vocab.txt")
        // A directory with no manifest in it.
        File(root, "stray").mkdirs()
        val scan = store.scan()
        assertEquals(listOf("voice-tts"), scan.packs.map { it.manifest.id })
        assertEquals(listOf("voice-asr"), scan.brokenIds)
        assertEquals(listOf("stray"), scan.skippedIds)
        assertEquals(VerifyResult.Ok, store.verify("voice-tts"))
        // The first list names the missing file; the second list is empty here.
        assertEquals(VerifyResult.Broken(listOf("cfg/vocab.txt"), emptyList()), store.verify("voice-asr"))
        val rows = ModelPackRows.build(listOf(PackSeed("voice-tts", PackKind.VOICE_TTS), PackSeed("voice-asr", PackKind.VOICE_ASR)),
            scan.packs.associateBy { it.manifest.id }, scan.brokenIds.toSet())
        // The good pack is installed and enabled, and the pack with a missing file shows as
        // corrupt.
        assertEquals(listOf(PackRowStatus.Installed(true), PackRowStatus.Corrupt), rows.map { it.status })
        assertEquals(listOf(ModelPackCopy.installedSize(valid.sizeBytes), ModelPackCopy.corrupt()), rows.map { it.statusLine })
        root.deleteRecursively()
        // runBlocking's result must be Unit so the test method returns nothing.
        Unit
    }

    @Test
    fun budgetDecisions() {
        val mb = 1024L * 1024
        val budget = BudgetGuard.DEFAULT_BUDGET_BYTES
        val llm = PackUsage("llm-zh-06b-int4", "解释包", 400 * mb)
        val ocr = PackUsage("ocr-structure", "高配结构包", 150 * mb)
        val tts = PackUsage("voice-tts", "语音包", 50 * mb)
        // Exactly on the budget still fits; the same id already installed is not counted twice.
        assertTrue(BudgetGuard.check(listOf(llm, tts), PackUsage("x-pack", "x", 150 * mb)).allowed)
        // The installed 190 MB copy of the same id is replaced, not added: 400 + 200 = 600 MB.
        assertTrue(BudgetGuard.check(listOf(llm, tts.copy(bytes = 190 * mb)), tts.copy(bytes = 200 * mb)).allowed)
        // Over: the smallest pack that covers the shortfall is suggested.
        val over = BudgetGuard.check(listOf(llm, ocr, tts), PackUsage("x-pack", "x", 100 * mb))
        assertFalse(over.allowed)
        assertEquals(100 * mb, over.needFreeBytes)
        assertEquals(ocr, over.suggestRemove)
        // With a suggestion, budgetReject uses the removal wording.
        assertEquals(ModelPackCopy.budgetRejectWithRemoval("高配结构包", "新包"), ModelPackCopy.budgetReject(over, "新包"))
        // No single pack covers it: no suggestion, and the shortfall is rounded up to whole MB.
        val none = BudgetGuard.check(listOf(tts, ocr), PackUsage("x-pack", "x", budget - 10 * mb + 1))
        assertNull(none.suggestRemove)
        assertEquals("空间不够：卸掉任何一个包都不够，一共还差 191 MB。这个包先别装了，或者先删掉一些别的数据。", ModelPackCopy.budgetReject(none, "x"))
        // A new pack of zero bytes is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { BudgetGuard.check(emptyList(), PackUsage("x-pack", "x", 0)) }
    }

    @Test
    fun redirectsResolveAndAreFollowedAtMostFiveTimes() = runBlocking {
        val base = "https://a.invalid/dir/file.zip"
        // An absolute location is used as given once trimmed. A scheme-relative one takes the
        // base's scheme, a root-relative one keeps the base's scheme, host and port, and a bare
        // name replaces the base's last path segment.
        assertEquals("https://b.invalid/x", resolveRedirectLocation(base, " https://b.invalid/x "))
        assertEquals("https://c.invalid/y", resolveRedirectLocation(base, "//c.invalid/y"))
        assertEquals("https://a.invalid/root.zip", resolveRedirectLocation(base, "/root.zip"))
        assertEquals("http://127.0.0.1:8080/root.zip", resolveRedirectLocation("http://127.0.0.1:8080/d/f.zip", "/root.zip"))
        assertEquals("https://a.invalid/dir/next.zip", resolveRedirectLocation(base, "next.zip"))
        // Blank or null locations give null.
        assertNull(resolveRedirectLocation(base, "  "))
        assertNull(resolveRedirectLocation(base, null))

        val opened = mutableListOf<String>()
        // Redirects forever, naming each hop after the number of opens so far and recording every
        // URL it was asked for.
        val loop = object : PackHttpTransport {
            override fun open(url: String): PackHttpResponse { opened += url; return PackHttpResponse.Redirect("hop${opened.size}", 302) }
        }
        val staging = Files.createTempDirectory("staging").toFile()
        val result = PackDownloader(loop).download(valid, staging) as DownloadResult.Failed
        assertEquals(DownloadFailure.HTTP, result.reason)
        // Six opens are the first request plus five followed redirects; the next redirect ends the
        // download as an HTTP failure.
        assertEquals(6, opened.size)
        // The relative hop1 replaced the last segment of the manifest's URL.
        assertEquals("https://packs.invalid/hop1", opened[1])
        assertFalse(staging.exists())
        // With no usable space reported the failure reason is SPACE.
        val noSpace = PackDownloader(loop, usableSpace = { 0L }).download(valid, staging) as DownloadResult.Failed
        assertEquals(DownloadFailure.SPACE, noSpace.reason)
        // A manifest with no URL fails as not published.
        assertEquals(DownloadFailure.NOT_PUBLISHED, (PackDownloader(loop).download(valid.copy(downloadUrl = null), staging) as DownloadResult.Failed).reason)
    }

    @Test
    fun updateVersionsCompareByNumericParts() {
        // Parts compare as numbers, so 10 beats 9, and missing trailing parts count as zero, so
        // 1.0 equals 1.0.0.
        assertTrue(UpdateChecker.compareVersions("1.10", "1.9") > 0)
        assertTrue(UpdateChecker.compareVersions("1.0.1", "1.0") > 0)
        assertEquals(0, UpdateChecker.compareVersions("1.0", "1.0.0"))
        assertTrue(UpdateChecker.compareVersions("0.9", "1.0") < 0)
        // serverUrl is shared state on the UpdateChecker object; with it blank, the check reports
        // Unavailable.
        UpdateChecker.serverUrl = ""
        assertEquals(UpdateChecker.UpdateCheck.Unavailable, runBlocking { UpdateChecker.check("1.0") })
    }
}
