/*
 * Starts downloading and installing an app update, passing the update info and the update UI state
 * to the update controller.
 */
package app.elsalor.messenger.app.ui

import android.content.Context

import app.elsalor.messenger.app.update.UpdateController
import app.elsalor.messenger.app.update.UpdateInfo
import app.elsalor.messenger.app.update.UpdateUiState

import kotlinx.coroutines.CoroutineScope

internal class DownloadAndInstallAction(
    private val applicationContext: Context?,
    private val updateState: UpdateUiState,
    private val info: UpdateInfo,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // The context must be non-null, or this throws before the download starts.
        UpdateController.downloadAndInstall(applicationContext!!, updateState, info)
    }
}
