/*
 * Drives the model-pack settings screen and the update gate end to end through MainActivity with a
 * Compose test rule, backed by packs built on the fly. The Packs object makes manifests, zips,
 * installed pack directories and a local HTTPS server; PacksRulesTest reuses these helpers. A
 * running server replaces the process-wide default HTTPS socket factory, so the server and stub
 * fields stay set until the @After method stops them and restores that factory. Each UI test puts
 * files in place first, then opens settings, optionally with an injected ModelPackViewModel, then
 * polls the screen and the disk, because work triggered by clicks finishes asynchronously.
 */
package com.calneno.packs

import android.app.Application
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calneno.CalneNoApp
import com.calneno.MainActivity
import com.calneno.modelpack.BudgetGuard
import com.calneno.modelpack.DownloadFailure
import com.calneno.modelpack.DownloadResult
import com.calneno.modelpack.MODEL_PACK_ROOT_DIR
import com.calneno.modelpack.ModelPackCopy
import com.calneno.modelpack.ModelPackStore
import com.calneno.modelpack.ModelPackViewModel
import com.calneno.modelpack.PackDownloader
import com.calneno.modelpack.PackKind
import com.calneno.modelpack.PackManifest
import com.calneno.modelpack.PackRowStatus
import com.calneno.modelpack.PackSeed
import com.calneno.stubs.StubServer
import com.calneno.ui.nav.SettingsRoutes
import com.calneno.ui.settings.ModelPackTags
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Helpers shared by the pack tests: packs made in the test, installed on disk or served as a zip. */
internal object Packs {
    /**
     * Lower-case hex SHA-256, two digits per byte, so every digest is 64 characters.
     */
    fun sha(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * sizeBytes is the sum of the file lengths and each file entry carries its path, length and
     * hash. Passing a different sha function produces a manifest whose hashes do not match the
     * bytes.
     */
    fun manifest(id: String, kind: PackKind, files: Map<String, ByteArray>, url: String? = null, sha: (ByteArray) -> String = ::sha) =
        PackManifest(1, id, kind, "测试包", "1", null, files.values.sumOf { it.size.toLong() }, url,
            files.map { (p, b) -> com.calneno.modelpack.PackFile(p, b.size.toLong(), sha(b)) })

    /**
     * The use block closes the ZipOutputStream, which finishes the archive, before the bytes are
     * read out; entries follow the map's order.
     */
    fun zip(files: Map<String, ByteArray>): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { z -> files.forEach { (p, b) -> z.putNextEntry(ZipEntry(p)); z.write(b); z.closeEntry() } }
    }.toByteArray()

    /** Writes an installed pack directory; [omit] leaves that payload file out (a broken pack). */
    fun install(root: File, m: PackManifest, files: Map<String, ByteArray>, omit: String? = null): File {
        // Layout: root/id/manifest.json, with the files under root/id/payload/<path>.
        val dir = File(root, m.id)
        File(dir, "payload").mkdirs()
        File(dir, "manifest.json").writeText(m.toJson())
        // Parent directories are created per file so nested paths such as cfg/vocab.txt can be
        // written.
        files.filterKeys { it != omit }.forEach { (p, b) -> File(dir, "payload/$p").apply { parentFile!!.mkdirs() }.writeBytes(b) }
        return dir
    }

    /** An installed pack whose single payload file is a sparse file of [bytes] (declared sha unchecked by scan). */
    fun installHuge(root: File, id: String, kind: PackKind, bytes: Long): File {
        val m = PackManifest(1, id, kind, "大包", "1", null, bytes, null, listOf(com.calneno.modelpack.PackFile("big.bin", bytes, "0".repeat(64))))
        val dir = File(root, id)
        File(dir, "payload").mkdirs()
        File(dir, "manifest.json").writeText(m.toJson())
        // setLength makes the file the declared size without writing its bytes, so a budget-sized
        // pack costs almost nothing to create.
        RandomAccessFile(File(dir, "payload/big.bin"), "rw").use { it.setLength(bytes) }
        return dir
    }

    /**
     * HTTPS server on 127.0.0.1, port 0 (manifests only accept https): /pack.zip serves [zip], /go redirects
     * there by a relative Location. Its self-signed certificate (made with the JDK's keytool) becomes the
     * client's trusted one until [stop].
     */
    fun serve(zip: ByteArray, dir: File): HttpsServer {
        // Any keystore left by an earlier run is removed so keytool writes a fresh one.
        val ks = File(dir, "tls.p12").apply { delete() }
        // keytool is taken from the JDK running the tests.
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        ProcessBuilder(keytool, "-genkeypair", "-keyalg", "RSA", "-alias", "t", "-keystore", ks.path, "-storetype", "PKCS12",
            "-storepass", "secret", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "1").start().waitFor()
        // The one keystore acts as both the server's key and the client's trust store, so the
        // self-signed certificate trusts itself.
        val store = KeyStore.getInstance("PKCS12").apply { ks.inputStream().use { load(it, "secret".toCharArray()) } }
        val ssl = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance("SunX509").apply { init(store, "secret".toCharArray()) }.keyManagers,
                TrustManagerFactory.getInstance("SunX509").apply { init(store) }.trustManagers, null)
        }
        // This default is process-wide, so HttpsURLConnections created from now on trust this
        // server until stop restores the saved factory.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.socketFactory)
        // Port 0 picks a free port; base reads the actual port from the server's address.
        return HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            // The response length is declared exactly, so the client reads the whole zip and no
            // more.
            createContext("/pack.zip") { ex -> ex.sendResponseHeaders(200, zip.size.toLong()); ex.responseBody.use { it.write(zip) } }
            // -1 means the response has no body. The relative Location "pack.zip" resolves against
            // /go to /pack.zip, which exercises relative redirects.
            createContext("/go") { ex -> ex.responseHeaders.add("Location", "pack.zip"); ex.sendResponseHeaders(302, -1); ex.close() }
            start()
        }
    }

    /**
     * Captured when the object is initialised, which happens before any serve call replaces the
     * default factory.
     */
    private val defaultSsl = HttpsURLConnection.getDefaultSSLSocketFactory()

    /**
     * The factory is restored even when no server was started, because server may be null.
     */
    fun stop(server: HttpsServer?) {
        server?.stop(0)
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultSsl)
    }

    fun base(server: HttpsServer) = "https://127.0.0.1:${server.address.port}"
}

@RunWith(AndroidJUnit4::class)
class PacksJobsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each use reads the current application instance.
     */
    private val app get() = ApplicationProvider.getApplicationContext<CalneNoApp>()
    private val root get() = File(app.filesDir, MODEL_PACK_ROOT_DIR)
    /**
     * The files total 16 bytes (12 + 4), the size the delete message is checked against later.
     */
    private val files = mapOf("model.bin" to "weights-1234".toByteArray(), "cfg/vocab.txt" to "a\nb\n".toByteArray())
    private var server: HttpsServer? = null
    private var stub: StubServer? = null

    @After
    fun stop() {
        Packs.stop(server)
        stub?.stop()
    }

    /**
     * Waits up to five seconds for at least one node with the tag to appear in the semantics tree.
     */
    private fun waitTag(tag: String) = rule.waitUntil(5_000) { rule.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }
    private fun waitText(text: String) = rule.waitUntil(5_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Limited to nodes inside a dialog, so a button with the same label behind the dialog is not
     * clicked.
     */
    private fun clickInDialog(label: String) = rule.onNode(hasText(label) and hasAnyAncestor(isDialog())).performClick()

    /** Opens the settings; [vm] (if given) is put in the settings entry's store, so the section uses it. */
    private fun openSettings(vm: ModelPackViewModel? = null) {
        // Navigation and creating the ViewModel must run on the UI thread, and the settings entry
        // must exist on the back stack before its store can be reached.
        rule.runOnUiThread {
            val nav = rule.activity.navController
            nav.navigate(SettingsRoutes.SETTINGS)
            if (vm != null) {
                val factory = object : ViewModelProvider.Factory {
                    @Suppress("UNCHECKED_CAST")
                    override fun <T : ViewModel> create(modelClass: Class<T>): T = vm as T
                }
                // The factory just hands back vm. Requesting the ViewModel here stores it in the
                // entry's store, so the settings section's own lookup on that entry finds this
                // instance instead of building one.
                ViewModelProvider(nav.getBackStackEntry(SettingsRoutes.SETTINGS), factory)[ModelPackViewModel::class.java]
            }
        }
        // Waits for the navigation and recomposition to settle before the test queries nodes.
        rule.waitForIdle()
    }

    /**
     * Reads the enabled flag the app writes into the pack's state.json.
     */
    private fun enabledOnDisk(dir: File) = JSONObject(File(dir, "state.json").readText()).getBoolean("enabled")

    @Test
    fun installedPackIsListedDisabledAndDeletedAndBrokenOneShowsCorrupt() {
        // One complete pack and one whose manifest lists model.bin but whose payload lacks it.
        val tts = Packs.install(root, Packs.manifest("voice-tts", PackKind.VOICE_TTS, files), files)
        Packs.install(root, Packs.manifest("voice-asr", PackKind.VOICE_ASR, files), files, omit = "model.bin")
        openSettings()

        waitTag(ModelPackTags.toggle("voice-tts"))
        // A freshly installed pack shows as enabled.
        rule.onNodeWithTag(ModelPackTags.toggle("voice-tts")).performScrollTo().assertIsOn()
        // The broken pack's row offers a redownload instead of a toggle.
        rule.onNodeWithTag(ModelPackTags.redownload("voice-asr")).performScrollTo()
        rule.onNodeWithText(ModelPackCopy.corrupt()).assertExists()
        // Shipped seeds publish no manifest: shown as planned, with no download button.
        assertEquals(4, rule.onAllNodesWithText(ModelPackCopy.plannedBadge()).fetchSemanticsNodes().size)
        assertTrue(rule.onAllNodesWithTag(ModelPackTags.download("llm-zh-06b-int4")).fetchSemanticsNodes().isEmpty())

        rule.onNodeWithTag(ModelPackTags.toggle("voice-tts")).performClick()
        // runCatching treats a missing or half-written state.json as not yet done, so polling
        // continues until the flag reads false.
        rule.waitUntil(5_000) { rule.waitForIdle(); runCatching { !enabledOnDisk(tts) }.getOrDefault(false) }
        // The UI toggle must also switch off, separately from the change on disk.
        rule.waitUntil(5_000) { rule.onAllNodes(hasTestTag(ModelPackTags.toggle("voice-tts")) and isOff()).fetchSemanticsNodes().isNotEmpty() }

        rule.onNodeWithTag(ModelPackTags.delete("voice-tts")).performScrollTo().performClick()
        waitText(ModelPackCopy.deleteConfirmTitle())
        clickInDialog(ModelPackCopy.actionDelete())
        // The pack directory must disappear from disk once the dialog's delete is confirmed.
        rule.waitUntil(5_000) { rule.waitForIdle(); !tts.exists() }
        // The confirmation reports the pack's title and its 16 bytes.
        waitText(ModelPackCopy.messageDeleted(ModelPackCopy.packTitle(PackKind.VOICE_TTS), 16))
    }

    @Test
    fun downloadFromLocalServerInstallsAndOverBudgetOffersRemoval() {
        // The zip carries extra.txt, which the manifest does not list, to check that only declared
        // files are installed.
        val s = Packs.serve(Packs.zip(files + ("extra.txt" to "not in manifest".toByteArray())), app.cacheDir).also { server = it }
        // The voice pack is fetched through the /go redirect and the embed pack straight from
        // /pack.zip.
        val tts = Packs.manifest("voice-tts", PackKind.VOICE_TTS, files, url = Packs.base(s) + "/go")
        val embed = Packs.manifest("embed-zh-small-int8", PackKind.EMBED, files, url = Packs.base(s) + "/pack.zip")
        // The third seed has no manifest; it exists so the huge pack installed later belongs to a
        // known row.
        val registry = listOf(PackSeed(tts.id, tts.kind, tts), PackSeed(embed.id, embed.kind, embed), PackSeed("ocr-structure", PackKind.STRUCTURE_V3))
        // Built here so it uses this registry, then injected by openSettings in place of the app's
        // default.
        val vm = ModelPackViewModel(app, ModelPackStore(root), PackDownloader(), registry)
        openSettings(vm)

        waitTag(ModelPackTags.download("voice-tts"))
        rule.onNodeWithTag(ModelPackTags.download("voice-tts")).performScrollTo().performClick()
        waitTag(ModelPackTags.toggle("voice-tts"))
        waitText(ModelPackCopy.messageInstalled(ModelPackCopy.packTitle(PackKind.VOICE_TTS)))
        val dir = File(root, "voice-tts")
        assertEquals("a\nb\n", File(dir, "payload/cfg/vocab.txt").readText())
        assertFalse(File(dir, "payload/extra.txt").exists())
        // The .partial staging directory must be gone once the pack is committed.
        assertFalse(File(root, "voice-tts.partial").exists())
        // The stored manifest must parse back to exactly the served one.
        assertEquals(tts, PackManifest.fromJson(File(dir, "manifest.json").readText()))

        // A pack filling the whole budget is on disk: the next download is refused and offers to remove it.
        val huge = Packs.installHuge(root, "ocr-structure", PackKind.STRUCTURE_V3, BudgetGuard.DEFAULT_BUDGET_BYTES)
        rule.onNodeWithTag(ModelPackTags.download("embed-zh-small-int8")).performScrollTo().performClick()
        waitText(ModelPackCopy.budgetDialogTitle())
        // The refusal names the full pack as the one to remove so the embed pack can fit.
        rule.onNodeWithText(ModelPackCopy.budgetRejectWithRemoval(ModelPackCopy.packTitle(PackKind.STRUCTURE_V3), ModelPackCopy.packTitle(PackKind.EMBED))).assertExists()
        // Nothing for the refused pack reaches disk.
        assertFalse(File(root, "embed-zh-small-int8").exists())
        // Going to uninstall leads into the same delete confirmation used above.
        clickInDialog(ModelPackCopy.actionGoUninstall())
        waitText(ModelPackCopy.deleteConfirmTitle())
        clickInDialog(ModelPackCopy.actionDelete())
        rule.waitUntil(5_000) { rule.waitForIdle(); !huge.exists() }
        // Only the suggested pack is removed; the voice pack installed earlier stays.
        assertTrue(dir.exists())
    }

    @Test
    fun tamperedDownloadIsRefusedAsVerify() = runBlocking {
        val s = Packs.serve(Packs.zip(files), app.cacheDir).also { server = it }
        // Every hash is 64 valid hex characters, but none matches the bytes, so the download
        // completes and then fails verification.
        val m = Packs.manifest("voice-tts", PackKind.VOICE_TTS, files, url = Packs.base(s) + "/pack.zip") { "ab".repeat(32) }
        val staging = File(app.cacheDir, "t.partial")
        // The cast fails the test if the result is not a failure.
        val result = PackDownloader().download(m, staging) as DownloadResult.Failed
        assertEquals(DownloadFailure.VERIFY, result.reason)
        // A failed download leaves no staging directory behind.
        assertFalse(staging.exists())

        val vm = ModelPackViewModel(app, ModelPackStore(root), PackDownloader(), listOf(PackSeed(m.id, m.kind, m)))
        // Through the ViewModel the same failure returns false, sets the failure message and
        // leaves the row not installed with no pack directory.
        assertFalse(vm.downloadNow(m.id))
        assertEquals(ModelPackCopy.downloadFailed(DownloadFailure.VERIFY), vm.state.value.message)
        assertEquals(PackRowStatus.NotInstalled, vm.state.value.rows.single().status)
        assertFalse(File(root, m.id).exists())
    }

    private fun relaunchWithServer(url: String) {
        // The server URL is saved first, then the activity is recreated so startup runs the update
        // check against it.
        runBlocking { app.container.settingsRepository.update { it.copy(updateServerUrl = url) } }
        rule.activityRule.scenario.recreate()
        rule.waitForIdle()
    }

    /**
     * Home and gate are told apart by a label that only that screen shows.
     */
    private fun homeShown() = rule.onAllNodesWithText("错题本").fetchSemanticsNodes().isNotEmpty()
    private fun gateShown() = rule.onAllNodesWithText("去下载").fetchSemanticsNodes().isNotEmpty()

    @Test
    fun updateGateShowsForNewerReleaseOnly() {
        // The stub serves files from this directory, so writing release.json changes what the next
        // check sees.
        val data = File(app.cacheDir, "server").apply { File(this, "update").mkdirs() }
        val release = File(data, "update/release.json")
        // The URL returned by start is the one saved as the update server.
        val url = StubServer(data).also { stub = it }.start()

        // A release newer than the app must block the home screen behind the update gate.
        release.writeText("""{"version": "1.0.1", "downloadUrl": "calneno-1.0.1.apk"}""")
        relaunchWithServer(url)
        rule.waitUntil(5_000) { rule.waitForIdle(); gateShown() }
        rule.onNodeWithText("需要更新到 1.0.1").assertExists()
        assertFalse(homeShown())

        // The same version, or a server that can't be reached: the app opens as usual.
        release.writeText("""{"version": "1.0", "downloadUrl": "calneno-1.0.apk"}""")
        relaunchWithServer(url)
        // The fixed wait lets the check finish first; waiting for the gate to be absent would
        // succeed at once and prove nothing.
        Thread.sleep(500)
        rule.waitForIdle()
        assertTrue(homeShown())
        assertFalse(gateShown())

        // Stopping the stub leaves the saved URL pointing at nothing, so the check cannot reach a
        // server.
        stub!!.stop()
        relaunchWithServer(url)
        Thread.sleep(500)
        rule.waitForIdle()
        assertTrue(homeShown())
        assertFalse(gateShown())
    }
}
