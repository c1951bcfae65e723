/*
 * Runs one update check, clears the checking flag, then either sets an up-to-date note or passes
 * the found version to onUpdate.
 */
package com.brivivik.shudu.ui

import androidx.compose.runtime.MutableState

import com.teltalia.update.AppVersionInfo
import com.brivivik.shudu.update.AppUpdater

suspend fun settingsCheckUpdate(
    updater: AppUpdater,
    onUpdate: (AppVersionInfo) -> Unit,
    checking: MutableState<Boolean>,
    note: MutableState<String>,
) {
    val info = updater.check()
    // Cleared before branching so both outcomes end the checking state.
    checking.value = false
    if (info == null) {
        note.value = "已经是最新版本。"
    } else {
        onUpdate(info)
    }
}
