/*
 * Loads a JSON catalogue of word books from the address in settings and downloads a chosen book's
 * word file, both over HttpURLConnection on the IO dispatcher. load drives the phase in
 * DictStoreState through loadCatalogue, which writes its own failure text into the state. download
 * tracks one book at a time through downloadingId and hands the text to a callback. A separate
 * flow maps the stored word lists to imported counts by source id.
 */
package com.calneno.ui.study

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calneno.CalneNoApp
import com.calneno.data.remote.CatalogueResult
import com.calneno.util.importer.DictBookInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** 词库商店的状态；downloadingId 是正在下载的书目 id。 */
data class DictStoreState(
    val phase: DictStorePhase = DictStorePhase.LOADING,
    val books: List<DictBookInfo> = emptyList(),
    val fromNetwork: Boolean = false,
    val error: String? = null,
    val downloadingId: String? = null,
)

/** 词库商店：从设置里的目录地址加载在线词书目录，下载选中的词书交给导入预览。 */
class DictStoreViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The cast requires the application to be CalneNoApp; any other Application class throws here.
     */
    private val container = (application as CalneNoApp).container
    private val _state = MutableStateFlow(DictStoreState())
    val state: StateFlow<DictStoreState> = _state.asStateFlow()

    /** 已导入的词书：sourceId → 写入的词数。 */
    val imported: StateFlow<Map<String, Int>> = container.database.wordListDao().observeAll()
        .map { lists -> lists.associate { it.sourceId to it.importedCount } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())

    fun load() {
        // The old error is cleared before fetching, so any message left when load finishes comes
        // from this attempt.
        _state.update { it.copy(phase = DictStorePhase.LOADING, error = null) }
        viewModelScope.launch {
            val result = loadCatalogue()
            // READY needs a network result. A blank address or any failure gives FAILED with an
            // empty book list, and the error that loadCatalogue already wrote is kept from the
            // current state.
            _state.update {
                it.copy(
                    phase = if (result.fromNetwork) DictStorePhase.READY else DictStorePhase.FAILED,
                    books = result.books,
                    fromNetwork = result.fromNetwork,
                    // 失败原因已由 loadCatalogue 写入 error
                    error = if (result.fromNetwork) null else it.error,
                )
            }
        }
    }

    /** 目录地址未设置或取不到时，返回一份不来自网络的空目录。 */
    suspend fun loadCatalogue(): CatalogueResult {
        val address = container.settingsRepository.current().dictCatalogueUrl
        // A blank address skips the request entirely.
        if (address.isBlank()) {
            _state.update { it.copy(error = "还没有设置词库目录地址") }
            return CatalogueResult(emptyList(), fromNetwork = false)
        }
        return try {
            // The body must be a JSON object with a books array. Bad JSON, a missing field or a
            // failed request all end in the catch below, so one malformed entry fails the whole
            // catalogue.
            val json = JSONObject(withContext(Dispatchers.IO) { fetch(address) })
            val arr = json.getJSONArray("books")
            // Each entry needs string id, name and url, while optInt gives 0 for a missing or
            // non-numeric wordCount. A relative url is resolved against the catalogue address; an
            // absolute one is kept as it is.
            val books = (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                DictBookInfo(
                    id = o.getString("id"),
                    name = o.getString("name"),
                    wordCount = o.optInt("wordCount"),
                    // 单词文件地址相对目录地址
                    url = URL(URL(address), o.getString("url")).toString(),
                )
            }
            CatalogueResult(books, fromNetwork = true)
        } catch (e: Exception) {
            _state.update { it.copy(error = "词库目录加载失败：${e.message}") }
            CatalogueResult(emptyList(), fromNetwork = false)
        }
    }

    /** 下载一本词书的单词文件，成功后把文本交给 [onLoaded]。 */
    fun download(book: DictBookInfo, onLoaded: (String) -> Unit) {
        // A second call while a download is running returns at once and leaves the state
        // untouched.
        if (_state.value.downloadingId != null) return
        _state.update { it.copy(downloadingId = book.id, error = null) }
        viewModelScope.launch {
            try {
                // onLoaded runs on the view model's scope after downloadingId is cleared. An
                // exception thrown inside it is also caught below and reported as a download
                // failure for this book.
                val text = withContext(Dispatchers.IO) { fetch(book.url) }
                _state.update { it.copy(downloadingId = null) }
                onLoaded(text)
            } catch (e: Exception) {
                _state.update { it.copy(downloadingId = null, error = "「${book.name}」下载失败：${e.message}") }
            }
        }
    }

    private fun fetch(url: String): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        // Connect and read timeouts are 10 seconds each; a timeout throws and reaches the caller's
        // catch.
        connection.connectTimeout = 10_000
        connection.readTimeout = 10_000
        try {
            val code = connection.responseCode
            // Any status outside 2xx, such as 404, becomes an IOException with the message HTTP
            // 404, which the callers show after their own prefix.
            if (code !in 200..299) throw IOException("HTTP $code")
            // The whole body is read into memory and decoded as UTF-8.
            return connection.inputStream.use { it.readBytes().decodeToString() }
        } finally {
            // disconnect runs on success and failure alike.
            connection.disconnect()
        }
    }
}
