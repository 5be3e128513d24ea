/*
 * Drives the model-pack management screen by turning user actions into coroutines on the view
 * model scope and publishing each outcome as a new immutable state value. Downloads go through
 * download(), which records a single job, then through downloadNow(), where a mutex holds each
 * run, a budget check, staging cleanup, the downloader and a store commit in sequence.
 * Cancellation has two channels: an atomic flag polled by the downloader through isCancelled, and
 * cancelling the job itself. Most store operations finish with refreshNow(), which rescans disk
 * and rebuilds the rows.
 */
package com.calneno.modelpack

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Directory name under the app's files dir that the default store uses as its root.
 */
const val MODEL_PACK_ROOT_DIR = "model-packs"

/**
 * 模型包管理屏主状态机。
 *
 * 约定：
 * - 仅持视图状态；所有 IO 下沉到 [store]/[downloader]，UI 不直接触碰文件。
 * - 串行下载：[downloadMutex] 排它；[downloadJob] 挂在本 VM 的 scope 上。
 * - 预算命中拒绝时**不自建弹窗**，而是把一份 [BudgetRejectUi] 放进状态暴露给界面
 *   （话术见 [ModelPackCopy.budgetReject]）。
 */
class ModelPackViewModel(
    app: Application,
    private val store: ModelPackStore = ModelPackStore(File(app.filesDir, MODEL_PACK_ROOT_DIR)),
    private val downloader: PackDownloader = PackDownloader(),
    private val registry: List<PackSeed> = PackRegistry.all,
    private val log: (String, Throwable?) -> Unit = { msg, t ->
        if (t == null) Log.i(TAG, msg) else Log.w(TAG, msg, t)
    },
) : AndroidViewModel(app) {

    private val _state = MutableStateFlow(ModelPackUiState())
    val state: StateFlow<ModelPackUiState> = _state.asStateFlow()

    // Serializes whole downloadNow runs, including direct callers that bypass download().
    private val downloadMutex = Mutex()

    /** 跟踪"当前真正在跑的下载"。 */
    private var downloadJob: Job? = null

    /** 取消请求信号；置位后 downloader 经 isCancelled 脱出下载。 */
    private val cancelRequested = AtomicBoolean(false)

    /** 当前驱动取消按钮的下载 id；[download] 入口赋值、finally 清空。 */
    private var currentDownloadId: String? = null

    fun refresh() {
        viewModelScope.launch { refreshNow() }
    }

    fun download(id: String) {
        // A second request while a job is running is dropped, not queued.
        if (downloadJob?.isActive == true) return
        // 进入下载路径前重置取消位，杜绝"上一次按下的取消没处理完就开始新任务" 的漏洞。
        cancelRequested.set(false)
        currentDownloadId = id
        downloadJob = viewModelScope.launch {
            try {
                downloadNow(id)
            } finally {
                // 任何退出路径（成功 / 失败 / 取消 / CancellationException）都清空自己，
                // 让下一次 download() 能立刻进入。
                currentDownloadId = null
            }
        }
    }

    /** 用户点"取消"：置位信号 + 取消协程。 */
    fun cancel(id: String) {
        // The flag is set before the checks, so the downloader's isCancelled sees it even when
        // the job is not cancelled below.
        cancelRequested.set(true)
        // The job is cancelled only if one exists, is still active and belongs to the same id;
        // otherwise only the flag stays set.
        val job = downloadJob ?: return
        if (!job.isActive) return
        if (currentDownloadId != id) return
        job.cancel()
    }

    fun delete(id: String) {
        viewModelScope.launch { deleteNow(id) }
    }

    fun setEnabled(id: String, enabled: Boolean) {
        viewModelScope.launch { setEnabledNow(id, enabled) }
    }

    /** 关闭预算拒绝弹窗，不动模型。 */
    fun dismissBudgetReject() {
        // Only the dialog field is cleared; rows and message stay as they are.
        _state.value = _state.value.copy(budgetReject = null)
    }

    suspend fun refreshNow() {
        // On a scan failure the previous rows and byte total are kept, and only the read-failed
        // message is shown.
        val scan = runCatching { store.scan() }.getOrElse { t ->
            log("扫描模型包目录失败", t)
            setMessage(ModelPackCopy.readFailed())
            return
        }
        // associateBy keeps the last pack for a repeated manifest id.
        val rows = ModelPackRows.build(
            registry = registry,
            installed = scan.packs.associateBy { it.manifest.id },
            brokenIds = scan.brokenIds.toSet(),
        )
        // Example: two installed packs of 300 and 200 bytes give installedBytes 500.
        _state.value = _state.value.copy(
            rows = rows,
            installedBytes = scan.packs.sumOf { pack -> pack.manifest.sizeBytes },
        )
    }

    @Suppress("ReturnCount")
    suspend fun downloadNow(id: String): Boolean = downloadMutex.withLock {
        val seed = registry.firstOrNull { it.id == id }
        val manifest = seed?.manifest
        if (seed == null || manifest == null) {
            setMessage(ModelPackCopy.messageNotPublished())
            return@withLock false
        }
        // Loads rows first if none exist yet, so withRowStatus has rows to update.
        if (_state.value.rows.isEmpty()) refreshNow()

        // 预算护栏——超出预算就不发起下载，改由 UI 层弹窗
        val decision = runCatching {
            // The check takes the current usages plus the incoming pack; a thrown error counts as
            // a read failure, not a rejection.
            BudgetGuard.check(
                store.usages(),
                PackUsage(manifest.id, seed.displayName, manifest.sizeBytes),
            )
        }.getOrElse { t ->
            log("预算判定失败：$id", t)
            setMessage(ModelPackCopy.readFailed())
            return@withLock false
        }
        // On rejection nothing is downloaded; the state carries the incoming id and the suggested
        // removal id, and any old message is cleared so only the dialog shows.
        if (!decision.allowed) {
            _state.value = _state.value.copy(
                budgetReject = BudgetRejectUi(
                    incomingId = id,
                    removalId = decision.suggestRemove?.id,
                    title = ModelPackCopy.budgetDialogTitle(),
                    body = ModelPackCopy.budgetReject(decision, seed.displayName),
                ),
                message = null,
            )
            return@withLock false
        }

        // 进入真实下载前：清掉上一次可能没清干净的 partials；失败也不阻塞下载
        runCatching { store.cleanupPartials() }.onFailure {
            log("清理残留暂存目录失败", it)
        }

        // 启动下载并把回调实时灌进 UI 状态流
        cancelRequested.set(false)
        _state.value = _state.value.copy(message = null, budgetReject = null).withRowStatus(
            id,
            PackRowStatus.Downloading(0f),
        )

        val result = try {
            downloader.download(
                manifest = manifest,
                stagingDir = store.stagingDirOf(id),
                onProgress = { p ->
                    _state.value = _state.value.withRowStatus(id, PackRowStatus.Downloading(p))
                },
                isCancelled = { cancelRequested.get() },
            )
        } catch (e: CancellationException) {
            // 协程被取消时仍要把行状态刷回并提示"已取消"
            withContext(NonCancellable) {
                refreshNow()
                setMessage(ModelPackCopy.messageCancelled())
            }
            throw e
        } catch (t: Throwable) {
            // Any other thrown error is reported to the user as a network failure.
            log("下载模型包异常：$id", t)
            refreshNow()
            setMessage(ModelPackCopy.downloadFailed(DownloadFailure.NETWORK))
            return@withLock false
        }
        when (result) {
            is DownloadResult.Cancelled -> {
                // 先 refreshNow() 把行状态刷回，再补"已取消"提示
                refreshNow()
                setMessage(ModelPackCopy.messageCancelled())
                return@withLock false
            }
            is DownloadResult.Failed -> {
                // The detail part is appended only when it is non-null.
                log("下载失败：$id（${result.reason}）${result.detail?.let { " / $it" } ?: ""}", null)
                refreshNow()
                setMessage(ModelPackCopy.downloadFailed(result.reason))
                return@withLock false
            }
            is DownloadResult.Success -> {
                // 提交安装期间把行状态切到 Verifying
                _state.value = _state.value.withRowStatus(id, PackRowStatus.Verifying)
                // The return inside onFailure is a non-local return out of withLock, so the
                // success path below is skipped when commit throws.
                runCatching { store.commit(id, manifest) }
                    .onFailure { t ->
                        log("安装模型包失败：$id", t)
                        refreshNow()
                        setMessage(ModelPackCopy.actionFailed())
                        return@withLock false
                    }
                refreshNow()
                setMessage(ModelPackCopy.messageInstalled(seed.displayName))
                return@withLock true
            }
        }
    }

    // Runs on the IO dispatcher and returns the freed byte count, or 0 on failure; the display
    // name falls back to the raw id when the registry has no matching seed.
    suspend fun deleteNow(id: String): Long = withContext(Dispatchers.IO) {
        val name = registry.firstOrNull { it.id == id }?.displayName ?: id
        runCatching {
            val freed = store.delete(id)
            refreshNow()
            setMessage(ModelPackCopy.messageDeleted(name, freed))
            freed
        }.getOrElse { t ->
            log("删除模型包失败：$id", t)
            // On failure the rows are not rescanned; only the error message is set.
            setMessage(ModelPackCopy.actionFailed())
            0L
        }
    }

    /**
     * 改启用状态；失败时回滚 UI 并弹错误提示。
     */
    suspend fun setEnabledNow(id: String, enabled: Boolean): Boolean =
        withContext(Dispatchers.IO) {
            // Returns true after a successful write and rescan; on failure it still rescans so the
            // rows show the value that is on disk.
            runCatching {
                store.setEnabled(id, enabled)
                refreshNow() // 写入成功后从磁盘重读一份真相，状态 / 行都跟磁盘对齐
                true
            }.getOrElse { t ->
                log("改模型包启用状态失败：$id -> $enabled", t)
                setMessage(ModelPackCopy.actionFailed())
                // 仍 refreshNow()，把 UI 的 enabled 字段从"乐观显示状态"拉回磁盘真相
                refreshNow()
                false
            }
        }

    // Setting the flag first lets a downloader that ignores coroutine cancellation still leave its
    // loop through isCancelled.
    override fun onCleared() {
        // ViewModel 销毁 → 立刻取消下载
        cancelRequested.set(true)
        downloadJob?.cancel()
        downloadJob = null
        super.onCleared()
    }

    // Replaces only the message field through withMessage; a null text clears it.
    internal fun setMessage(text: String?) {
        _state.value = _state.value.withMessage(text)
    }

    companion object {
        private const val TAG = "ModelPackViewModel"

        /** 手写 ViewModelFactory。 */
        fun factory(app: Application): ViewModelProvider.Factory = Factory(app)

        class Factory(private val application: Application) : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                // Accepts only ModelPackViewModel or its supertypes; any other class makes require
                // throw IllegalArgumentException.
                require(modelClass.isAssignableFrom(ModelPackViewModel::class.java)) {
                    "未知 ViewModel 类型：${modelClass.name}"
                }
                // Always builds the view model with its default store, downloader, registry and
                // logger.
                return ModelPackViewModel(application) as T
            }
        }
    }
}
