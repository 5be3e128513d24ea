/*
 * Lays out the update notice for a newer required version: a title naming the new version, a
 * warning naming the current one, a download button and an exit button. The download button passes
 * newer.downloadUrl to the system as an ACTION_VIEW intent, and the exit button finishes the host
 * Activity.
 */
package com.calneno.ui.onboarding

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.calneno.data.UpdateChecker
import com.calneno.ui.components.AppButton
import com.calneno.ui.theme.AppTheme

/** UpgradeGate 内容 */
internal class UpgradeGateNewerContent(
    private val newer: UpdateChecker.UpdateCheck.Newer,
    private val context: Context,
    private val currentVersion: String,
) {
    /**
     * Emits its items with no layout of its own, so the caller's container decides how they are
     * arranged.
     */
    @Composable
    fun invoke() {
        Text(
            text = "需要更新到 ${newer.version}",
            style = AppTheme.texts.pageTitle,
        )
        Spacer(Modifier.height(AppTheme.space.sm))
        Text(
            text = "当前版本 $currentVersion 已经不再支持，" +
                "继续使用可能丢数据或出错。请下载新版安装（覆盖安装即可，数据不动）。",
            style = AppTheme.texts.body,
        )
        Spacer(Modifier.height(AppTheme.space.md))
        AppButton(
            text = "去下载",
            onClick = {
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(newer.downloadUrl)),
                )
            },
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(AppTheme.space.sm))
        TextButton(
            onClick = { (context as? Activity)?.finish() },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("退出应用") }
    }
}
