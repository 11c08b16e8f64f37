package app.elsalor.messenger.data.chat.repository

import android.content.Context

import app.elsalor.messenger.data.auth.e2ee.E2eeKeyManager
import app.elsalor.messenger.data.auth.storage.AndroidKeystoreSessionTokenStore
import app.elsalor.messenger.data.chat.remote.KvRemoteDataSource

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

import org.json.JSONObject

private const val DEMO_TOKEN = "demo-local-token"
private const val NAMESPACE = "drafts"
private const val STORAGE_KEY = "drafts"
private const val SYNC_DEBOUNCE_MS = 400L

/**
 * withZone is required because an Instant has no calendar fields, and formatting it with this
 * pattern would throw. Output is always UTC with three fraction digits.
 */
internal val ISO_MILLIS: DateTimeFormatter =
    DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

internal fun nowIso(): String = ISO_MILLIS.format(Instant.now())

// Returns the trimmed value, or null when it is missing, blank or the literal "null".
internal fun JSONObject.optNonBlank(name: String): String? {
    if (has(name) && !isNull(name)) {
        val value = optString(name).trim()
        // optString turns non-string values into text. A stored "null" string is rejected in any
        // letter case.
        if (value.isNotEmpty() && !value.equals("null", ignoreCase = true)) {
            return value
        }
    }
    return null
}

fun createDraftSyncController(
    context: Context,
    apiBaseUrl: String,
    token: String,
    userId: String,
): DraftSyncController {
    val appContext = context.applicationContext
    // The demo token has no remote store, so drafts stay local.
    val remote = if (token == DEMO_TOKEN) {
        null
    } else {
        KvRemoteDataSource(apiBaseUrl, token)
    }
    return DraftSyncController(
        remote = remote,
        keyStore = E2eeKeyManager(appContext),
        prefs = appContext.getSharedPreferences("elsalor_drafts_$userId", Context.MODE_PRIVATE),
        scope = CoroutineScope(Dispatchers.Main + SupervisorJob()),
        selfUserId = userId,
        isSessionCurrent = {
            if (token == DEMO_TOKEN) {
                true
            } else {
                AndroidKeystoreSessionTokenStore(appContext).readToken() == token
            }
        },
    )
}
