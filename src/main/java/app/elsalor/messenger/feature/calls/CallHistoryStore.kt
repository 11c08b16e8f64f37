package app.elsalor.messenger.feature.calls

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray

/**
 * Stores the recent call log. Before shared history is bound, [addEntry], [deleteEntry] and [clear]
 * work on a local list; once bound, [replaceShared] writes the shared list, the old local rows are
 * merged in as local-only, and shared deletions go through [remoteDelete].
 *
 * Keyed by account so one device can hold several accounts without bleeding call logs across them,
 * and never readable without an account id.
 */
class CallHistoryStore private constructor(
    context: Context,
    ownerUserId: String,
) {
    /**
     * The file name is PREFS_NAME, an underscore and 64 lowercase hex digits of the SHA-256 of the
     * UTF-8 user id, so the raw id never appears in it.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(
            "${PREFS_NAME}_" + MessageDigest.getInstance("SHA-256")
                .digest(ownerUserId.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) },
            Context.MODE_PRIVATE,
        )

    /**
     * Must stay below prefs: the initial read needs prefs already set.
     */
    private val _entries = MutableStateFlow(readFromPrefs())
    val entries: StateFlow<List<CallLogEntry>> = _entries.asStateFlow()

    // In shared mode, writes go only to the shared key and the local rows are merged in as local-only.
    private var sharedMode: Boolean = prefs.getBoolean("shared_mode", false)

    // Remote delete hook for shared history; called with an entry id, or null to clear everything.
    internal var remoteDelete: ((messageId: String?) -> Unit)? = null

    // True when a shared-path delete couldn't reach the remote hook.
    private val _syncFailed = MutableStateFlow(false)
    val syncFailed: StateFlow<Boolean> = _syncFailed.asStateFlow()

    // Clears the legacy local entries and drops local-only rows from the current list.
    internal fun removeLegacy() {
        synchronized(prefs) {
            prefs.edit().remove(KEY_ENTRIES).apply()
            _entries.value = _entries.value.filter { !it.localOnly }
        }
    }

    internal fun setSyncFailed(failed: Boolean) {
        _syncFailed.value = failed
    }

    // Engage shared (non-local) mode and install the remote delete hook.
    internal fun bindSharedHistory(delete: (messageId: String?) -> Unit) {
        synchronized(prefs) {
            // apply() updates the in-memory map at once, so the reload below already merges shared
            // and local rows.
            sharedMode = true
            prefs.edit().putBoolean("shared_mode", true).apply()
            remoteDelete = delete
            _entries.value = readFromPrefs()
        }
    }

    // Writes the shared entries and reloads the merged list.
    internal fun replaceShared(entries: List<CallLogEntry>) {
        synchronized(prefs) {
            // A purged account stays empty even if shared rows arrive later.
            if (prefs.getBoolean("account_deleted", false)) return
            // Keeps the first row for each id, then at most 500 rows.
            val merged = entries.distinctBy { it.id }.take(MAX_ENTRIES)
            persist(merged)
            _entries.value = readFromPrefs()
        }
    }

    fun addEntry(entry: CallLogEntry) {
        synchronized(prefs) {
            if (sharedMode || prefs.getBoolean("account_deleted", false)) return
            // The new entry goes first and replaces any row with the same id; past 500, the oldest
            // rows drop off.
            val updated = (listOf(entry) + _entries.value.filter { it.id != entry.id }).take(MAX_ENTRIES)
            _entries.value = updated
            persist(updated)
        }
    }

    /**
     * Local-only rows are deleted from the local store. In shared mode, other rows are deleted through
     * [remoteDelete]; without a bound hook, [syncFailed] is raised instead.
     */
    fun deleteEntry(entryId: String) {
        val current = _entries.value
        if (sharedMode && current.any { it.id == entryId && it.localOnly }) {
            synchronized(prefs) {
                // Edits the local key directly, since persist would write the shared key in shared
                // mode.
                val local = readEntries(KEY_ENTRIES).filterNot { it.id == entryId }
                prefs.edit().putString(KEY_ENTRIES, JSONArray(local.map { it.toJson() }).toString()).apply()
                _entries.value = readFromPrefs()
            }
            return
        }
        if (sharedMode) {
            // invoke returns Unit when a hook is bound, so the flag is raised only when none is.
            remoteDelete?.invoke(entryId) ?: setSyncFailed(true)
            return
        }
        synchronized(prefs) {
            val updated = _entries.value.filterNot { it.id == entryId }
            _entries.value = updated
            persist(updated)
        }
    }

    /** Removes every stored call-history row and blocks new writes for this account. */
    fun purgeDeletedAccount() {
        synchronized(prefs) {
            _entries.value = emptyList()
            // commit() is synchronous, so check throws IllegalStateException if the write didn't
            // reach disk.
            val cleared = prefs.edit()
                .remove(KEY_ENTRIES)
                .remove("shared_entries")
                .putBoolean("account_deleted", true)
                .commit()
            check(cleared)
        }
    }

    fun clear() {
        if (sharedMode) {
            remoteDelete?.invoke(null) ?: setSyncFailed(true)
            return
        }
        synchronized(prefs) {
            _entries.value = emptyList()
            prefs.edit().remove(KEY_ENTRIES).apply()
        }
    }

    private fun readEntries(key: String): List<CallLogEntry> {
        val raw = prefs.getString(key, null) ?: return emptyList()
        // Corrupt JSON yields an empty list rather than an exception.
        return runCatching {
            val array = JSONArray(raw)
            (0 until array.length()).map { array.getJSONObject(it).toCallLogEntry() }
        }.getOrElse { emptyList() }
    }

    private fun readFromPrefs(): List<CallLogEntry> =
        when {
            prefs.getBoolean("account_deleted", false) -> emptyList()
            !prefs.getBoolean("shared_mode", false) -> readEntries(KEY_ENTRIES)
            else -> (
                readEntries("shared_entries") +
                    readEntries(KEY_ENTRIES).map { it.copy(localOnly = true) }
                ).distinctBy { it.id }.take(MAX_ENTRIES)
        }

    private fun persist(entries: List<CallLogEntry>) {
        val array = JSONArray()
        entries.forEach { array.put(it.toJson()) }
        val key = if (sharedMode) "shared_entries" else KEY_ENTRIES
        prefs.edit().putString(key, array.toString()).apply()
    }

    companion object {
        private const val PREFS_NAME = "elsalor_call_history"
        private const val KEY_ENTRIES = "entries"
        private const val MAX_ENTRIES = 500

        /**
         * One store per account id, so every caller shares the same flows and lock.
         */
        private val instances = mutableMapOf<String, CallHistoryStore>()

        fun get(context: Context, ownerUserId: String): CallHistoryStore {
            synchronized(this) {
                // A blank id throws IllegalArgumentException.
                require(ownerUserId.isNotBlank())
                // Clears the legacy call log file that was not keyed by account.
                context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().apply()
                return instances.getOrPut(ownerUserId) {
                    CallHistoryStore(context.applicationContext, ownerUserId)
                }
            }
        }
    }
}
