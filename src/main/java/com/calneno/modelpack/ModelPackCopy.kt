/*
 * Supplies the model pack page's Chinese user-facing text as stateless functions, some of which
 * turn sizes, download progress, budget decisions and failure reasons into messages. Byte counts
 * are shown through toMb, which rounds down to whole mebibytes, while the budget shortfall message
 * rounds up. budgetReject and downloadFailed choose a fixed message from a BudgetDecision or a
 * DownloadFailure. No state is kept, so calls can come in any order.
 */
package com.calneno.modelpack

/** 模型包页的中文文案。 */
object ModelPackCopy {

    /**
     * One mebibyte (1,048,576 bytes), kept as a Long so that size arithmetic never falls back to
     * Int.
     */
    private const val MB = 1024L * 1024L

    fun sectionTitle(): String = "模型包（可选）"

    fun sectionHint(): String = "这些包把能力留在本机：下载后自己跑，不上传。不装也能用基础功能。"

    fun emptyState(): String = "还没有可选的模型包。"

    fun packTitle(kind: PackKind): String = when (kind) {
        PackKind.LLM -> "解释包（本机口诀）"
        PackKind.VOICE_TTS -> "语音包（朗读）"
        PackKind.VOICE_ASR -> "语音包（背诵验收）"
        PackKind.STRUCTURE_V3 -> "高配结构包"
        PackKind.DE_HANDWRITE -> "去手写包"
        PackKind.EMBED -> "语义包"
    }

    fun packHint(kind: PackKind, sizeBytes: Long? = null): String {
        val base = when (kind) {
            PackKind.LLM -> "卡绊了你两次时，在本机想一个口诀和错因。"
            PackKind.VOICE_TTS -> "本地朗读卡片，音频不出设备。"
            PackKind.VOICE_ASR -> "本地听你背诵并打分，波形只在内存里过一遍。"
            PackKind.STRUCTURE_V3 -> "把整页读成块：正文、表格、公式各归其位，本机跑。"
            PackKind.DE_HANDWRITE -> "尝试擦掉照片上的笔迹，原图永远留着。"
            PackKind.EMBED -> "给每张卡在本机算一个「意思坐标」，语义交错、相似错题检索靠它。"
        }
        // The size suffix appears only for a known, positive size, so null or 0 gives the bare
        // hint. For example, 52,428,800 bytes appends "约 50 MB。". A pack under 1 MB reads "约 0 MB"
        // because toMb rounds down.
        val s = if (sizeBytes != null && sizeBytes > 0) "约 ${toMb(sizeBytes)} MB。" else ""
        return "$base$s"
    }

    fun plannedBadge(): String = "开发中 · 暂未上架（端侧运行时就绪后开放）"
    fun plannedHint(): String = "这个包还在开发中，当前版本不提供下载。"

    fun actionDownload(): String = "下载"
    fun actionCancel(): String = "取消"
    fun actionDelete(): String = "删除"
    fun actionRedownload(): String = "重新下载"
    fun deleteConfirmTitle(): String = "删除这个模型包？"
    fun deleteConfirmBody(title: String): String =
        "只删除「$title」的模型文件；学习数据、复习记录、错题都不会动，需要时可以再装回来。"
    fun actionGoUninstall(): String = "去卸载"
    fun actionKnown(): String = "知道了"

    fun verifying(): String = "正在校验…"
    fun corrupt(): String = "文件不完整，重新下载"

    fun downloadProgress(progress: Float): String {
        // Progress is clamped to 0..1 before scaling, so 1.5 shows 100% and -0.2 shows 0%. The
        // fraction is truncated, so 0.999 shows 99%, not 100%.
        val pct = (progress.coerceIn(0f, 1f) * 100f).toInt().coerceIn(0, 100)
        return "正在下载… $pct%"
    }

    fun installedSize(sizeBytes: Long): String = "已装 ${toMb(sizeBytes)} MB"

    fun budgetSummary(installedBytes: Long, budgetBytes: Long): String =
        "已装可选包 ${toMb(installedBytes)} MB / 预算 ${toMb(budgetBytes)} MB"

    fun budgetDialogTitle(): String = "空间不够"

    fun budgetReject(decision: BudgetDecision, incomingTitle: String): String {
        val remove = decision.suggestRemove
        // If the decision names a single installed pack to remove, the message names it. Otherwise
        // the message reports the total shortfall and suggests no alternative pack.
        return if (remove != null) {
            budgetRejectWithRemoval(remove.displayName, incomingTitle)
        } else {
            budgetRejectNoSingleRemoval(
                needFreeBytes = decision.needFreeBytes,
                alternativeTitle = null,
            )
        }
    }

    fun budgetRejectWithRemoval(removalTitle: String, incomingTitle: String): String =
        "空间不够：先卸掉 $removalTitle 才能装 $incomingTitle。（LLM 包与高配结构包建议二选一）"

    fun budgetRejectNoSingleRemoval(needFreeBytes: Long, alternativeTitle: String? = null): String {
        // Ceiling division makes any partial mebibyte count. A shortfall of 1 byte shows 1 MB, and
        // 1,048,577 bytes shows 2 MB, where toMb would show 0 and 1.
        val mb = (needFreeBytes + MB - 1) / MB
        val alt = if (alternativeTitle != null) "可以先装 $alternativeTitle。" else "这个包先别装了，或者先删掉一些别的数据。"
        return "空间不够：卸掉任何一个包都不够，一共还差 $mb MB。$alt"
    }

    fun messageInstalled(title: String): String = "$title 装好了，现在就能用。"
    fun messageDeleted(title: String, freedBytes: Long): String =
        "$title 已删除，释放 ${toMb(freedBytes)} MB。"
    fun messageCancelled(): String = "已取消下载。"
    fun messageNotPublished(): String = "这个包还没上架，当前版本只显示占位。"

    fun readFailed(): String = "读取模型包目录失败，稍后再试。"
    fun actionFailed(): String = "操作没成功，稍后再试。"

    /**
     * The when covers every DownloadFailure, so a new enum constant cannot compile until it gets a
     * message here. NOT_PUBLISHED reuses the messageNotPublished text.
     */
    fun downloadFailed(reason: DownloadFailure): String = when (reason) {
        DownloadFailure.NOT_PUBLISHED -> messageNotPublished()
        DownloadFailure.SPACE -> "空间不够，先腾出一些空间再下载。"
        DownloadFailure.NETWORK -> "网络不稳，这次没下完。稍后再试一次。"
        DownloadFailure.HTTP -> "下载源暂时没有给出可用的文件，稍后再试。"
        DownloadFailure.ARCHIVE -> "下载到的文件不完整（解不开），重新下载试试。"
        DownloadFailure.VERIFY -> "文件校验没通过，这次下载已清掉，重新下载试试。"
    }

    fun missingPack(): String = "这个功能要先装对应的模型包；包只在本机跑，不联网。"

    fun micPermissionRationale(): String = "麦克风仅用于背诵验收，波形只在内存里过一遍。"

    fun recitePassed(): String = "背下来了，验收通过。"
    fun reciteRetry(unclear: String): String = "差一点：“$unclear” 这句没听清，看一面再试。"

    /**
     * Integer division rounds down, so 1,572,864 bytes (1.5 MB) gives 1.
     */
    fun toMb(bytes: Long): Long = bytes / MB
}
