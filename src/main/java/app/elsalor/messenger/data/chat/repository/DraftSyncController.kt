/*
 * Keeps per-chat message drafts in SharedPreferences and syncs them, encrypted, to a remote
 * key-value namespace. createDraftSyncController builds one controller per user, with no remote at
 * all for the demo token. Local edits pass through mutate, which persists, publishes the
 * non-deleted drafts to the drafts flow and schedules a debounced upload. Remote data arrives
 * through refresh and onRealtimeEvent and wins only when its updatedAt is strictly newer. start
 * must be called once to load local state and begin a 5-second retry loop for dirty drafts. After
 * cancel, saves and clears return false and no job runs.
 */
package app.elsalor.messenger.data.chat.repository

import android.content.Context
import android.content.SharedPreferences
import app.elsalor.messenger.core.common.crypto.E2eeCrypto
import app.elsalor.messenger.core.common.crypto.EncryptedPayload
import app.elsalor.messenger.data.auth.e2ee.E2eeKeyManager
import app.elsalor.messenger.data.auth.e2ee.E2eeKeyStore
import app.elsalor.messenger.data.auth.storage.AndroidKeystoreSessionTokenStore
import app.elsalor.messenger.data.chat.remote.DraftRemote
import app.elsalor.messenger.data.chat.remote.KvRemoteDataSource
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import javax.crypto.SecretKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

private const val DEMO_TOKEN = "demo-local-token"
/**
 * NAMESPACE is the remote key-value namespace, while STORAGE_KEY is the preference key under which
 * the whole draft map is stored as one JSON string.
 */
private const val NAMESPACE = "drafts"
private const val STORAGE_KEY = "drafts"
/**
 * After this delay, an upload job reads the newest record, so a burst of edits to one chat ends in
 * a single put.
 */
private const val SYNC_DEBOUNCE_MS = 400L

/**
 * Always UTC with three fraction digits, e.g. epoch millis 0 gives "1970-01-01T00:00:00.000Z", a
 * form Instant.parse reads back when timestamps are compared.
 */
internal val ISO_MILLIS: DateTimeFormatter =
    DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

internal fun nowIso(): String = ISO_MILLIS.format(Instant.now())

// Returns the trimmed value, or null when it is missing, blank or the literal "null".
internal fun JSONObject.optNonBlank(name: String): String? {
    // Explicit JSON nulls are rejected before optString, which would otherwise yield text for
    // them.
    if (has(name) && !isNull(name)) {
        val value = optString(name).trim()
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
    // With a null remote, refresh and scheduleSync return at once, so demo drafts stay local only.
    val remote = if (token == DEMO_TOKEN) {
        null
    } else {
        KvRemoteDataSource(apiBaseUrl, token)
    }
    return DraftSyncController(
        kvRemote = remote,
        e2eeKeyManager = E2eeKeyManager(appContext),
        prefs = appContext.getSharedPreferences("elsalor_drafts_$userId", Context.MODE_PRIVATE),
        scope = CoroutineScope(Dispatchers.Main + SupervisorJob()),
        ownerUserId = userId,
        isCurrent = {
            if (token == DEMO_TOKEN) {
                true
            } else {
                AndroidKeystoreSessionTokenStore(appContext).readToken() == token
            }
        },
    )
}

/**
 * Per-chat draft state with encrypted remote sync. Each draft carries its own
 * dirty flag, so callers don't need to track pending uploads.
 */
class DraftSyncController(
    private val kvRemote: DraftRemote?,
    private val e2eeKeyManager: E2eeKeyStore,
    private val prefs: SharedPreferences,
    private val scope: CoroutineScope,
    private val ownerUserId: String? = null,
    private val isCurrent: suspend () -> Boolean = { true },
) {
    // started makes start run once; stopped is set by cancel and is checked again after each
    // suspension point.
    private var started = false
    private var stopped = false
    // Holds only non-deleted drafts, whereas records also keeps deletion tombstones.
    private val _drafts = MutableStateFlow<Map<String, Draft>>(emptyMap())
    val drafts: StateFlow<Map<String, Draft>> = _drafts.asStateFlow()
    // At most one active upload job per chat; each job removes its own entry when it ends.
    private val syncJobs = mutableMapOf<String, Job>()
    // Last timestamp issued by nextTimestamp, so local timestamps keep rising even if the clock
    // steps back.
    private var revisionMillis = 0L
    // Full state, tombstones and dirty flags included; always rewritten to preferences as a whole.
    private var records: Map<String, Draft> = emptyMap()
    // Set true by any failed persist, refresh or upload, and reset to false only after a
    // successful upload.
    private val _syncFailed = MutableStateFlow(false)
    val syncFailed: StateFlow<Boolean> = _syncFailed.asStateFlow()

    // deleted marks a tombstone kept so the deletion can be uploaded and older remote values lose
    // to it; dirty means the server has not yet confirmed this version.
    data class Draft(
        val text: String,
        val replyToMessageId: String?,
        val updatedAt: String,
        val deleted: Boolean = false,
        val dirty: Boolean = false,
    )

    fun start() {
        if (started) return
        started = true
        // Local drafts are loaded before refresh, so remote items are compared with local
        // timestamps.
        records = loadLocal()
        publish()
        refresh()
        scope.launch {
            // Periodically retry pushing drafts that are still dirty.
            while (isActive) {
                delay(5_000)
                // The loop ends for good once the stored session token no longer matches.
                if (!isCurrent()) break
                // scheduleSync ignores chats that already have an active job, so the retry loop
                // adds no duplicate uploads.
                records.filterValues { it.dirty }.forEach { (chatId, draft) ->
                    scheduleSync(chatId, draft)
                }
            }
        }
    }

    /** Refresh all drafts from the remote kv store. */
    fun refresh() {
        val remote = kvRemote ?: return
        scope.launch {
            try {
                if (stopped || !isCurrent()) return@launch
                val remoteItems = remote.getNamespace(NAMESPACE)
                // Checked again because cancel or a session change can happen during the network
                // call.
                if (stopped || !isCurrent()) return@launch
                for (item in remoteItems) {
                    // Items that can't be decrypted are skipped without flagging a failure.
                    val remoteDraft = decryptValue(item.value) ?: continue
                    applyRemoteDraft(item.key, remoteDraft.first, remoteDraft.second, item.updatedAt)
                }
                // Drafts still dirty after the merge are newer than the server copy and get
                // pushed.
                records.filterValues { it.dirty }.forEach { (chatId, draft) ->
                    scheduleSync(chatId, draft)
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so scope cancellation isn't recorded as a sync failure.
                throw e
            } catch (e: Exception) {
                _syncFailed.value = true
            }
        }
    }

    fun cancel() {
        stopped = true
        // Cancelling the scope ends every launched job, including the retry loop, and it can't
        // launch again.
        scope.cancel()
        syncJobs.clear()
    }

    /** Get the draft for a chat. */
    fun getDraft(chatId: String): Draft? = _drafts.value[chatId]

    /** Save a draft locally and sync to remote. */
    fun saveDraft(chatId: String, text: String, replyToMessageId: String?): Boolean {
        if (stopped) return false
        // Blank text with no reply target counts as a deletion, e.g. "  " with null; blank text
        // with a reply id is kept as a draft.
        if (text.isBlank() && replyToMessageId == null) {
            return clearDraft(chatId)
        }
        return mutate(chatId, Draft(text, replyToMessageId, nextTimestamp(), deleted = false, dirty = true))
    }

    /** Clear a draft locally and sync deletion to remote. */
    fun clearDraft(chatId: String): Boolean {
        if (stopped) return false
        // A tombstone with empty text marked dirty, so the deletion itself gets uploaded.
        return mutate(chatId, Draft("", null, nextTimestamp(), deleted = true, dirty = true))
    }

    private fun nextTimestamp(): String {
        // Picks the largest of now, the last issued value plus one and every stored record's time
        // plus one; e.g. now 1000, revisionMillis 1000 and newest record 1500 give 1501. An
        // unparseable record counts as 0, giving 1.
        val newest = maxOf(System.currentTimeMillis(), revisionMillis + 1, records.values.maxOfOrNull { runCatching { Instant.parse(it.updatedAt).toEpochMilli() }.getOrDefault(0L) + 1 } ?: 0L)
        revisionMillis = newest
        return ISO_MILLIS.format(Instant.ofEpochMilli(newest))
    }

    private fun mutate(chatId: String, draft: Draft): Boolean {
        val previous = records
        records = previous + (chatId to draft)
        try {
            // Storage is written before publish; on failure the in-memory map is restored so it
            // matches storage, and nothing is published or synced.
            persist()
        } catch (e: Exception) {
            records = previous
            _syncFailed.value = true
            return false
        }
        publish()
        scheduleSync(chatId, draft)
        return true
    }

    /** Handle a real-time remote update. */
    fun onRealtimeEvent(namespace: String, key: String, value: JSONObject?, updatedAt: String?, deleted: Boolean) {
        if (stopped || namespace != NAMESPACE) return
        if (deleted) {
            // An event without updatedAt is dropped, because ordering depends on it.
            applyRemoteDraft(key, "", null, updatedAt ?: return)
            return
        }
        val remoteDraft = decryptValue(value) ?: return
        applyRemoteDraft(key, remoteDraft.first, remoteDraft.second, updatedAt ?: return)
    }

    private fun applyRemoteDraft(chatId: String, text: String, replyToMessageId: String?, updatedAt: String) {
        // Remote items with an unparseable timestamp are ignored.
        if (!runCatching { Instant.parse(updatedAt) }.isSuccess) return
        val current = records[chatId]
        // Strictly newer only: an equal timestamp keeps the local draft. A newer remote value
        // replaces even a dirty local draft and clears its dirty flag.
        if (current == null || Instant.parse(current.updatedAt) < Instant.parse(updatedAt)) {
            val previous = records
            records = previous + (chatId to Draft(
                text = text,
                replyToMessageId = replyToMessageId,
                updatedAt = updatedAt,
                deleted = text.isBlank() && replyToMessageId == null,
                dirty = false,
            ))
            try {
                persist()
            } catch (e: Exception) {
                records = previous
                _syncFailed.value = true
                return
            }
            publish()
        }
    }

    private fun publish() {
        _drafts.value = records.filterValues { !it.deleted }
    }

    private fun scheduleSync(chatId: String, draft: Draft) {
        val remote = kvRemote ?: return
        if (stopped) return
        val current = syncJobs[chatId]
        // An active job reads the latest record after its delay, so a newer edit is still uploaded
        // by it.
        if (current != null && current.isActive) return
        syncJobs[chatId] = scope.launch {
            try {
                delay(SYNC_DEBOUNCE_MS)
                if (stopped || !isCurrent()) return@launch
                val latest = records[chatId] ?: return@launch
                // Returns when the record was already confirmed, e.g. by a newer remote value
                // applied during the delay.
                if (!latest.dirty) return@launch
                // Without a key the draft stays dirty and the retry loop tries again.
                val value = encryptDraft(latest) ?: return@launch
                val item = remote.putItem(NAMESPACE, chatId, value, latest.updatedAt)
                if (stopped || !isCurrent()) return@launch
                // If the draft changed during the put, the response is stale; the newer record
                // stays dirty for the retry loop.
                if (records[chatId]?.updatedAt != latest.updatedAt) return@launch
                // The server's copy and its updatedAt replace the local record, which becomes
                // clean.
                val remoteDraft = decryptValue(item.value)
                if (remoteDraft == null) {
                    _syncFailed.value = true
                    return@launch
                }
                records = records + (chatId to Draft(
                    text = remoteDraft.first,
                    replyToMessageId = remoteDraft.second,
                    updatedAt = item.updatedAt,
                    deleted = remoteDraft.first.isBlank() && remoteDraft.second == null,
                    dirty = false,
                ))
                // A persist failure here is caught below and sets syncFailed.
                persist()
                publish()
                _syncFailed.value = false
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _syncFailed.value = true
            } finally {
                // The finally block also runs on cancellation, so a later scheduleSync can start a
                // new job.
                syncJobs.remove(chatId)
            }
        }
    }

    private fun selfKey(): SecretKey? {
        // The key is derived from the account's own private key and getPublicKey(), so decryption
        // needs this same key pair; any missing key or derive failure gives null.
        val priv = (if (ownerUserId != null) e2eeKeyManager.getPrivateKeyForUser(ownerUserId) else e2eeKeyManager.getPrivateKey())
            ?: return null
        val pub = e2eeKeyManager.getPublicKey() ?: return null
        return runCatching { E2eeCrypto.deriveSharedKey(priv, pub) }.getOrNull()
    }

    // Only text and reply id are encrypted; updatedAt travels beside the envelope as the put's
    // timestamp.
    private fun encryptDraft(draft: Draft): JSONObject? {
        val key = selfKey() ?: return null
        val payload = JSONObject()
            .put("text", draft.text)
            .put("replyToMessageId", draft.replyToMessageId ?: JSONObject.NULL)
            .toString()
        val encrypted = runCatching { E2eeCrypto.encrypt(payload, key) }.getOrNull() ?: return null
        return JSONObject()
            .put("v", 1)
            .put("c", encrypted.ciphertext)
            .put("iv", encrypted.iv)
    }

    private fun decryptValue(value: JSONObject?): Pair<String, String?>? {
        val obj = value ?: return null
        val ciphertext = obj.optNonBlank("c")
        val iv = obj.optNonBlank("iv")
        // Both c and iv are needed for the encrypted path; a missing key or failed decryption then
        // returns null with no plaintext fallback.
        if (ciphertext != null && iv != null) {
            // Encrypted envelope; otherwise fall back to plaintext fields below.
            val key = selfKey() ?: return null
            val plaintext = runCatching { E2eeCrypto.decrypt(EncryptedPayload(ciphertext, iv), key) }.getOrNull() ?: return null
            return runCatching {
                val decoded = JSONObject(plaintext)
                // A missing text becomes "", which with no reply id reads as a deletion.
                decoded.optString("text", "") to decoded.optNonBlank("replyToMessageId")
            }.getOrNull()
        }
        // Values without an envelope are accepted when they have a plain "text" field.
        if (obj.has("text")) {
            return obj.optString("text", "") to obj.optNonBlank("replyToMessageId")
        }
        return null
    }

    private fun loadLocal(): Map<String, Draft> {
        // The account_deleted flag makes loading return nothing and persist throw, so drafts are
        // not written back after account deletion.
        if (prefs.getBoolean("account_deleted", false)) return emptyMap()
        val stored = prefs.getString(STORAGE_KEY, null) ?: return emptyMap()
        // Unparseable stored JSON yields an empty map; entries that aren't objects are skipped.
        return runCatching {
            val obj = JSONObject(stored)
            buildMap {
                for (key in obj.keys()) {
                    val value = obj.optJSONObject(key) ?: continue
                    put(
                        key,
                        Draft(
                            text = value.optString("text", ""),
                            replyToMessageId = value.optNonBlank("replyToMessageId"),
                            updatedAt = value.optString("updatedAt", nowIso()),
                            deleted = value.optBoolean("deleted", false),
                            dirty = value.optBoolean("dirty", true),
                        ),
                    )
                }
            }
        }.getOrDefault(emptyMap())
    }

    private fun persist() {
        // Writes are serialized on the preferences object.
        synchronized(prefs) {
            if (prefs.getBoolean("account_deleted", false)) error("Account deleted")
            val obj = JSONObject()
            records.forEach { (chatId, draft) ->
                obj.put(
                    chatId,
                    JSONObject()
                        .put("text", draft.text)
                        .put("replyToMessageId", draft.replyToMessageId ?: JSONObject.NULL)
                        .put("updatedAt", draft.updatedAt)
                        .put("deleted", draft.deleted)
                        .put("dirty", draft.dirty),
                )
            }
            // commit is synchronous; a false result throws, which mutate and applyRemoteDraft turn
            // into a rollback.
            if (!prefs.edit().putString(STORAGE_KEY, obj.toString()).commit()) error("Draft storage unavailable")
        }
    }
}
