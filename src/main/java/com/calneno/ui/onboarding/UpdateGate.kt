/*
 * Blocks the app when a newer release is reported. The order inside the effect matters: the
 * checker's server address is taken from the current settings first, and only then is the check
 * run with the installed versionName. Until a result arrives the state stays null and the normal
 * content shows. Only a Newer result replaces the content with a full-screen upgrade column.
 */
package com.calneno.ui.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.calneno.CalneNoApp
import com.calneno.data.UpdateChecker
import com.calneno.ui.theme.AppTheme

/**
 * 启动更新闸：按本机 versionName 查一次 [checkForUpdate]；答 [UpdateChecker.UpdateCheck.Newer]
 * 时只显示 [UpgradeGateNewerContent]（去下载 / 退出），否则（含查不成、查询中）显示 [content]。
 */
@Composable
fun UpdateGate(content: @Composable () -> Unit) {
    val context = LocalContext.current
    var check by remember { mutableStateOf<UpdateChecker.UpdateCheck?>(null) }
    // The version name is read once. orEmpty turns a missing version name into an empty string
    // before it is checked.
    val versionName = remember { context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty() }
    // With Unit as its key, the effect runs once each time the gate enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        val app = context.applicationContext as CalneNoApp
        // serverUrl is shared state on UpdateChecker. It must be set before the check runs, or the
        // check would use whatever address was set before.
        UpdateChecker.serverUrl = app.container.settingsRepository.current().updateServerUrl
        check = checkForUpdate(versionName)
    }
    when (val result = check) {
        is UpdateChecker.UpdateCheck.Newer -> Column(
            modifier = Modifier
                .fillMaxSize()
                .background(AppTheme.colors.background)
                .padding(AppTheme.space.xl),
            verticalArrangement = Arrangement.Center,
        ) {
            UpgradeGateNewerContent(result, context, versionName).invoke()
        }
        else -> content()
    }
}
