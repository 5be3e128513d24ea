/*
 * Holds a usage notice as fixed data: a version number for its wording, a repository link, and the
 * notice itself as an ordered list of Chinese paragraphs.
 */
package com.calneno.data

/**
 * Disclaimer / usage notice text.
 *
 * [TEXT_VERSION] identifies the current wording.
 */
object Disclaimer {
    const val TEXT_VERSION = 1

    // Public project repo.
    const val REPO_URL = "https://github.com/example-dev/CalneNo"

    /**
     * In list order, the paragraphs cover local-only data storage and backups, third-party word
     * lists, text recognition accuracy, delayed reminders, and user responsibility.
     */
    val paragraphs = listOf(
        "CalneNo 是个人开发的免费学习工具，按「现状」提供，不附带任何明示或默示担保。",
        "你的学习数据只存在这台设备上：单词、打卡、契约、错题全部写在本机数据库里，不上传、不同步、没有服务器。卸载、清除数据、或换用签名不同的安装包都会丢失，请定期到「设置 → 数据管理 → 导出备份」存一份。",
        "在线词库来自第三方公开词表与镜像，仅供个人学习使用，版权归原作者所有。如果你是权利人且不希望被收录，可以在仓库提 issue 撤下。",
        "截图取词使用系统自带的文字识别，结果不保证正确，重要内容请自行核对。",
        "复习提醒依赖系统通知，可能因省电策略被延迟或拦截，不要把它当作唯一的提醒手段。",
        "使用本应用产生的任何后果由使用者自负。",
    )
}
