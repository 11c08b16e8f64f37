/*
 * Checks a remote JSON manifest for a newer build and sorts the outcome into up to date, update
 * available, mandatory update or error. The manifest URL is fixed once, from the server override
 * or else the build config. fetchUpdateResult runs the blocking HTTP request on the IO dispatcher,
 * parses the body through UpdateInfo.fromJson and compares its version codes with the running
 * build's.
 */
package app.elsalor.messenger.app.update

import android.util.Log
import app.elsalor.messenger.app.BuildConfig
import app.elsalor.messenger.app.config.serverOverride
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

private const val TAG = "AppUpdate"
// The manifest sits on the server the run is pointed at, if any (see buildAppEnvironment).
private val UPDATE_MANIFEST_URL = serverOverride()?.let { "$it/downloads/version.json" } ?: BuildConfig.UPDATE_MANIFEST_URL
private val VERSION_CODE = BuildConfig.VERSION_CODE

internal suspend fun fetchUpdateResult(): UpdateResult = withContext(Dispatchers.IO) {
    // A blank URL skips the request entirely and is reported as UpToDate, not as an error.
    if (UPDATE_MANIFEST_URL.isBlank()) {
        Log.d(TAG, "UPDATE_MANIFEST_URL is empty; skipping check")
        return@withContext UpdateResult.UpToDate
    }
    // Only URL parsing and connection creation are guarded here; a malformed URL or a non-HTTP
    // scheme, which fails the cast, returns Error before any request is sent.
    val connection = runCatching {
        (URL(UPDATE_MANIFEST_URL).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 10_000
            requestMethod = "GET"
            setRequestProperty("Accept", "application/json")
        }
    }
        .getOrElse { exception ->
            Log.d(TAG, "Failed to open connection: ${exception.message}")
            return@withContext UpdateResult.Error(exception)
        }
    try {
        // Reading responseCode sends the request, so network failures surface here and fall into
        // the catch below.
        val code = connection.responseCode
        if (code !in 200..299) {
            return@withContext UpdateResult.Error(IllegalStateException("HTTP $code from $UPDATE_MANIFEST_URL"))
        }
        val body = connection.inputStream.bufferedReader().use { it.readText() }
        val update = UpdateInfo.fromJson(JSONObject(body))
        Log.d(
            TAG,
            "Manifest versionCode=${update.versionCode} current=$VERSION_CODE " +
                "minSupported=${update.minSupportedVersionCode} mandatory=${update.mandatory}",
        )
        // For example, with current 5 a manifest versionCode of 5 gives UpToDate, while 8 with
        // mandatory false and minSupported 3 gives UpdateAvailable.
        when {
            update.versionCode <= VERSION_CODE -> UpdateResult.UpToDate
            // Forced when flagged, or when the running version is below the minimum, e.g. current
            // 6 with minSupported 7.
            update.mandatory || VERSION_CODE < update.minSupportedVersionCode ->
                UpdateResult.MandatoryUpdate(update)
            else -> UpdateResult.UpdateAvailable(update)
        }
    } catch (exception: Throwable) {
        // Any failure after the connection is opened, whether network, reading or JSON parsing, is
        // returned as Error.
        Log.d(TAG, "Failed to parse manifest: ${exception.message}")
        UpdateResult.Error(exception)
    } finally {
        // Runs on every exit path, including the early non-2xx return, so disconnect is called
        // whether or not the check succeeds.
        connection.disconnect()
    }
}
