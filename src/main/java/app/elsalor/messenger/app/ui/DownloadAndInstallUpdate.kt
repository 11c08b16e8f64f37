/*
 * Packages an update download and install as a suspending function of a CoroutineScope. The
 * context, update UI state and update info are fixed when the object is built and handed to
 * UpdateController on each call.
 */
package app.elsalor.messenger.app.ui

import android.content.Context

import app.elsalor.messenger.app.update.UpdateController
import app.elsalor.messenger.app.update.UpdateInfo
import app.elsalor.messenger.app.update.UpdateUiState

import kotlinx.coroutines.CoroutineScope

// Downloads and installs the given update through UpdateController.
internal class DownloadAndInstallUpdate(
    private val applicationContext: Context?,
    private val updateState: UpdateUiState,
    private val info: UpdateInfo,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope parameter is not referenced, so the call runs in whichever coroutine invokes this.
     */
    override suspend fun invoke(p1: CoroutineScope) {
        // The non-null assertion throws NullPointerException before UpdateController is reached if
        // the context given at construction was null.
        UpdateController.downloadAndInstall(applicationContext!!, updateState, info)
    }
}
