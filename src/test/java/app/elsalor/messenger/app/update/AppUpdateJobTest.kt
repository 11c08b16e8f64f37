/*
 * Fetches the update manifest from a running server (the elsalor.server property, else a local
 * default), parses it into UpdateInfo and drives UpdateController.downloadAndInstall against an
 * UpdateUiState. After each call the tests read the state's phase, progress and error message, and
 * they read the package installer's sessions through Robolectric's package manager. Whether
 * installs may be requested is switched with setCanRequestPackageInstalls before each call. The
 * second test reuses one state object through three failing calls in a fixed order: missing
 * permission, wrong digest, missing file.
 */
package app.elsalor.messenger.app.update

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import app.elsalor.messenger.app.R
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The update manifest and APK the replacement server serves under /downloads/ (elsalor.server). */
@RunWith(RobolectricTestRunner::class)
class AppUpdateJobTest {
    /**
     * trimEnd drops a trailing slash, so the "$server/downloads/..." URLs built below never get a
     * doubled slash.
     */
    private val server = (System.getProperty("elsalor.server") ?: "http://127.0.0.1:8787").trimEnd('/')
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun manifestIsCheckedAndItsApkIsDownloadedHashCheckedAndHandedToPackageInstaller() = runBlocking {
        // The server's manifest names version 1; this build is newer.
        assertEquals(UpdateResult.UpToDate, UpdateController.check())

        val info = UpdateInfo.fromJson(JSONObject(URL("$server/downloads/version.json").readText()))
        val state = UpdateUiState()
        // Installs are allowed here, so the download can go on to open an installer session.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        UpdateController.downloadAndInstall(context, state, info)
        assertNull(state.errorMessage)
        assertEquals(UpdatePhase.AwaitingInstall, state.phase)
        // Progress is expected at 100 once the whole APK has arrived.
        assertEquals(100, state.progress)
        // single() fails on zero sessions and on more than one, so exactly one session, for this
        // app's own package, must be open.
        assertEquals(context.packageName, context.packageManager.packageInstaller.allSessions.single().appPackageName)
    }

    @Test
    fun aWrongHashAFailedDownloadAndAMissingPermissionShowTheirMessages() = runBlocking {
        val info = UpdateInfo.fromJson(JSONObject(URL("$server/downloads/version.json").readText()))
        val state = UpdateUiState()
        // With installs refused, the expected phase is still AwaitingInstall, with the permission
        // message as the error.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(false)
        UpdateController.downloadAndInstall(context, state, info)
        assertEquals(UpdatePhase.AwaitingInstall, state.phase)
        assertEquals(context.getString(R.string.update_need_install_permission), state.errorMessage)

        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        // copy changes only the expected digest, to a 64-character value (the hex length of a
        // SHA-256 digest), so the served APK is checked against a digest that is not the
        // manifest's.
        UpdateController.downloadAndInstall(context, state, info.copy(apkSha256 = "0".repeat(64)))
        assertEquals(UpdatePhase.Failed, state.phase)
        assertEquals(context.getString(R.string.update_integrity_failed), state.errorMessage)

        // Same state object as before; a URL the server does not serve must end with the
        // download-failed message.
        UpdateController.downloadAndInstall(context, state, info.copy(apkUrl = "$server/downloads/missing.apk"))
        assertEquals(context.getString(R.string.update_download_failed), state.errorMessage)
        // A fresh Robolectric environment starts each test, so an empty list means none of the
        // three failing calls left an installer session open.
        assertTrue(context.packageManager.packageInstaller.allSessions.isEmpty())
    }
}
