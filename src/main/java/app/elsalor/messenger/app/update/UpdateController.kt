package app.elsalor.messenger.app.update

import android.content.Context
import android.util.Log
import app.elsalor.messenger.app.R
import java.io.File

private const val TAG = "AppUpdate"

/**
 * End-to-end self-update orchestrator: check for an update, download the
 * APK with SHA-256 verification, and hand it to the system installer.
 */
object UpdateController {
    /**
     * Checks whether an update is available.
     */
    suspend fun check(): UpdateResult = UpdateChecker.checkForUpdate()

    /**
     * Downloads, verifies and installs the APK described by [info]. Reports
     * progress through [state]. On permission requirements it opens the system
     * settings screen and leaves the state in [UpdatePhase.AwaitingInstall].
     */
    suspend fun downloadAndInstall(context: Context, state: UpdateUiState, info: UpdateInfo) {
        // Install permission is checked before anything is downloaded. Without it, the settings
        // screen opens and the phase stays AwaitingInstall with a message.
        if (!UpdateInstaller.canInstall(context)) {
            state.phase = UpdatePhase.AwaitingInstall
            state.errorMessage = context.getString(R.string.update_need_install_permission)
            UpdateInstaller.openInstallSourcesSettings(context)
            return
        }

        state.phase = UpdatePhase.Downloading
        state.progress = 0
        state.errorMessage = null

        // The downloader signals a hash mismatch with SecurityException. That handler must stay
        // ahead of the Throwable one, or an integrity failure would be reported as a download
        // failure.
        val apk: File = try {
            UpdateDownloader.download(
                context = context,
                url = info.apkUrl,
                expectedSha256 = info.apkSha256,
                onProgress = { percent -> state.progress = percent },
            )
        } catch (e: java.lang.SecurityException) {
            Log.d(TAG, "SHA-256 verification failed", e)
            state.phase = UpdatePhase.Failed
            state.errorMessage = context.getString(R.string.update_integrity_failed)
            return
        } catch (e: Throwable) {
            Log.d(TAG, "Download failed", e)
            state.phase = UpdatePhase.Failed
            state.errorMessage = context.getString(R.string.update_download_failed)
            return
        }

        // Set before the hand-off, so the phase stays AwaitingInstall once the system installer
        // starts.
        state.phase = UpdatePhase.AwaitingInstall
        try {
            UpdateInstaller.install(context, apk)
        } catch (e: Throwable) {
            Log.d(TAG, "Install failed to start", e)
            state.phase = UpdatePhase.Failed
            state.errorMessage = context.getString(R.string.update_install_failed, e.message ?: "")
        }
    }
}
