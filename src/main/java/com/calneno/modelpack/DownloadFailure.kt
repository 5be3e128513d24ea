package com.calneno.modelpack

/**
 * 下载失败原因，是 [DownloadResult.Failed] 的 [DownloadResult.Failed.reason] 字段。
 */
enum class DownloadFailure {
    /** 包未上架。 */
    NOT_PUBLISHED,

    /** 空间不足。 */
    SPACE,

    /** 网络错误。 */
    NETWORK,

    /** HTTP 错误。 */
    HTTP,

    /** 压缩包错误。 */
    ARCHIVE,

    /** 校验失败。 */
    VERIFY,
}
