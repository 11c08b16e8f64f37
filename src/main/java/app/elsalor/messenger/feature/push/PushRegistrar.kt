/*
 * Registers this device's FCM token with the messenger backend and unregisters it, using
 * PushPreferences to remember which token and session the server last confirmed so that repeated
 * calls can skip the network. ensureRegistered checks that the session is active and that Firebase
 * is configured, then fetches a token with a timeout. It builds a registration key and posts a
 * JSON payload only when that key and token are not already stored. unregister posts the
 * installation id, and both methods hold the same mutex so a registration and an unregistration
 * never run at once. clearRegistration only drops the locally stored token.
 */
package app.elsalor.messenger.feature.push

import android.content.Context
import android.os.Build
import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

object PushRegistrar {
    private const val TAG = "PushRegistrar"

    // Serializes register and unregister.
    private val bindingMutex = Mutex()

    /**
     * Registers the FCM token for the active session. Returns false when no
     * token is available or the server does not confirm the registration.
     */
    suspend fun ensureRegistered(
        context: Context,
        apiBaseUrl: String,
        authToken: String,
        appVersion: String,
        userId: String,
    ): Boolean {
        bindingMutex.withLock {
            // An inactive session counts as nothing to do, so it returns true rather than
            // reporting a failure.
            if (!PushPreferences.isSessionActive(context, userId, authToken)) return true
            if (!isFirebaseConfigured(context)) {
                // Builds without a real google-services.json skip registration.
                Log.w(TAG, "Skipping FCM registration: google-services.json is missing or still contains placeholder values.")
                return true
            }

            val token = fetchFcmToken() ?: run {
                Log.w(TAG, "Skipping FCM registration: Firebase did not return a registration token.")
                // A missing token is the only case that returns false before any network request.
                return false
            }
            // The key folds in a hash of the auth token, so a new session, server or app version
            // changes the key and forces a fresh request even when the FCM token is unchanged.
            val registrationKey = buildRegistrationKey(apiBaseUrl, userId, appVersion, authToken)
            if (PushPreferences.isRegistered(context, token, registrationKey)) return true

            val installationId = PushPreferences.getOrCreateInstallationId(context)
            val payload = JSONObject()
                .put("installationId", installationId)
                .put("provider", "")
                .put("recipientFiltering", true)
                .put("platform", "android")
                .put("token", token)
                .put("deviceName", listOf(Build.MANUFACTURER, Build.MODEL).joinToString(" ").trim())
                .put("appVersion", appVersion)

            // Trimming trailing slashes means a base URL given with or without a final slash
            // yields the same endpoint path.
            val url = URL(apiBaseUrl.trimEnd('/') + "/push/devices/register")
            val response = withContext(Dispatchers.IO) {
                val connection = url.openConnection() as HttpURLConnection
                try {
                    connection.apply {
                        // With redirects off, a 3xx response falls outside 200..299 and is
                        // reported as a failed registration.
                        instanceFollowRedirects = false
                        requestMethod = "POST"
                        connectTimeout = 10_000
                        readTimeout = 10_000
                        doOutput = true
                        setRequestProperty("Content-Type", "application/json; charset=utf-8")
                        setRequestProperty("Authorization", "Bearer $authToken")
                    }
                    BufferedWriter(OutputStreamWriter(connection.outputStream, Charsets.UTF_8)).use { writer ->
                        writer.write(payload.toString())
                    }
                    val code = connection.responseCode
                    if (code !in 200..299) {
                        Log.w(TAG, "FCM device registration failed with HTTP $code.")
                        return@withContext false
                    }
                    // Only a JSON boolean true passes the check below; a missing key, a string
                    // "true" or a body that is not a JSON object ends in false.
                    val body = BufferedReader(
                        InputStreamReader(connection.inputStream, Charsets.UTF_8),
                    ).use { reader -> JSONObject(reader.readText()) }
                    // A successful HTTP response is not enough: the server must
                    // acknowledge recipient filtering and session binding.
                    (body.opt("recipientFiltering") == true &&
                        body.opt("sessionBinding") == true)
                } catch (error: Exception) {
                    // Any exception, including a JSON parse error, becomes a false result instead
                    // of propagating.
                    Log.w(TAG, "FCM device registration failed.", error)
                    false
                } finally {
                    connection.disconnect()
                }
            }
            if (response) {
                // Saving only after both flags are confirmed means the earlier isRegistered check
                // skips only registrations the server acknowledged.
                PushPreferences.saveRegisteredTokenIfActive(context, userId, authToken, token, registrationKey)
            }
            return response
        }
    }

    /**
     * Unlike ensureRegistered, this reports failure by throwing, and it leaves the stored
     * registered token untouched; clearRegistration does that separately.
     */
    suspend fun unregister(
        context: Context,
        apiBaseUrl: String,
        authToken: String,
    ) {
        bindingMutex.withLock {
            withContext(Dispatchers.IO) {
                val url = URL(apiBaseUrl.trimEnd('/') + "/push/devices/unregister")
                val connection = url.openConnection() as HttpURLConnection
                try {
                    connection.apply {
                        instanceFollowRedirects = false
                        requestMethod = "POST"
                        connectTimeout = 10_000
                        readTimeout = 10_000
                        doOutput = true
                        setRequestProperty("Content-Type", "application/json; charset=utf-8")
                        setRequestProperty("Authorization", "Bearer $authToken")
                    }
                    // If no installation id exists yet, getOrCreateInstallationId may create one
                    // just for this request.
                    val payload = JSONObject().put("installationId", PushPreferences.getOrCreateInstallationId(context))
                    BufferedWriter(OutputStreamWriter(connection.outputStream, Charsets.UTF_8)).use { writer ->
                        writer.write(payload.toString())
                    }
                    val code = connection.responseCode
                    // A 401 is accepted along with any 2xx code; every other status throws.
                    if (code !in 200..299 && code != 401) {
                        throw IOException("Push unregister failed: HTTP $code")
                    }
                } finally {
                    connection.disconnect()
                }
            }
        }
    }

    fun clearRegistration(context: Context) {
        PushPreferences.clearRegisteredToken(context)
    }

    /**
     * Resolves to null after 10 seconds or when Firebase reports a failure; the isActive checks
     * keep a late listener from resuming a continuation that has already finished.
     */
    private suspend fun fetchFcmToken(): String? =
        withTimeoutOrNull(10_000) {
            suspendCancellableCoroutine { continuation ->
                FirebaseMessaging.getInstance().token
                    .addOnSuccessListener { token -> if (continuation.isActive) continuation.resume(token) }
                    .addOnFailureListener { error ->
                        Log.w(TAG, "Unable to fetch FCM token.", error)
                        if (continuation.isActive) continuation.resume(null)
                    }
            }
        }

    /**
     * Looks up the google_app_id string resource by name: a missing resource (id 0), a blank value
     * or one containing "REPLACE" in any case, such as "REPLACE_ME", yields false.
     */
    fun isFirebaseConfigured(context: Context): Boolean {
        val appContext = context.applicationContext
        val resourceId = appContext.resources.getIdentifier("google_app_id", "string", appContext.packageName)
        if (resourceId == 0) return false
        val value = runCatching { appContext.getString(resourceId) }.getOrDefault("")
        return value.isNotBlank() && !value.contains("REPLACE", ignoreCase = true)
    }

    private fun buildRegistrationKey(
        apiBaseUrl: String,
        expectedUserId: String,
        appVersion: String,
        token: String,
    ): String {
        // The auth token enters the key only as a 64-character SHA-256 hex digest, giving a key
        // like "base|user|1.2|session-binding-v1|<64 hex chars>".
        val sessionFingerprint = MessageDigest.getInstance("SHA-256")
            .digest(token.toByteArray(Charsets.UTF_8))
            .joinToString("") { byte -> "%02x".format(byte) }
        return listOf(
            apiBaseUrl.trim().trimEnd('/'),
            expectedUserId.trim(),
            appVersion.trim(),
            "session-binding-v1",
            sessionFingerprint,
        ).joinToString("|")
    }
}
