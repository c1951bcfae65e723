/*
 * Downloads the version while writing progress into the int state, installs the file, and turns
 * any throwable into an error message.
 */
package com.brivivik.shudu.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.teltalia.update.AppVersionInfo
import com.brivivik.shudu.update.AppUpdater

suspend fun updateDownload(
    updater: AppUpdater,
    info: AppVersionInfo,
    progress: MutableIntState,
    error: MutableState<String?>,
    downloading: MutableState<Boolean>,
) {
    try {
        val file = updater.download(info) { progress.intValue = it }
        updater.install(file)
    } catch (e: Throwable) {
        // A throwable without a message falls back to a fixed retry notice.
        error.value = e.message ?: "下载失败，请稍后再试。"
    }
    // Reached after both success and a caught failure.
    downloading.value = false
}
