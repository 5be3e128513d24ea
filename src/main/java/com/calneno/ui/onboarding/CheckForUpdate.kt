package com.calneno.ui.onboarding

import com.calneno.data.UpdateChecker

/** UpgradeGate 用来按当前版本号查询是否有新版本。 */
suspend fun checkForUpdate(currentVersion: String): UpdateChecker.UpdateCheck =
    UpdateChecker.check(currentVersion)
