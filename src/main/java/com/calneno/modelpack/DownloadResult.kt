package com.calneno.modelpack

import java.io.File

/**
 * 下载结果。成功时带暂存目录路径。**密封接口保穷尽性**：消费点 when 穷尽三臂，少一臂编译不过。
 */
sealed interface DownloadResult {

    /** 下载成功。[stagingDir] = 暂存目录。 */
    data class Success(val stagingDir: File) : DownloadResult

    /** 失败。[reason] 归一分类；[detail] 可选的细节说明。 */
    data class Failed(val reason: DownloadFailure, val detail: String? = null) : DownloadResult

    /** 用户取消。 */
    data object Cancelled : DownloadResult
}
