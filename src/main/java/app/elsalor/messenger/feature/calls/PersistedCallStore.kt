/*
 * Keeps one in-progress call snapshot and one pending call action as JSON strings in private
 * SharedPreferences, tied to a hash of the signed-in session. Call bindSession first: when the
 * session changes, both entries are wiped, and readSnapshot returns null and clears the snapshot
 * while no session marker exists. A stored entry that fails to parse is removed on read and null
 * is returned. Callers then use isRestorable to decide whether a snapshot that was read back is
 * recent enough to resume.
 */
package app.elsalor.messenger.feature.calls

import android.content.Context
import android.content.SharedPreferences
import app.elsalor.messenger.core.common.model.CallParticipantRole
import app.elsalor.messenger.core.common.model.CallType
import org.json.JSONObject
import java.security.MessageDigest

/**
 * The age window for isRestorable: with now at 100_000, a snapshot saved at 75_000 is 25_000 ms
 * old and passes, while one saved at 60_000 is 40_000 ms old and fails. A savedAtMs later than now
 * gives a negative age and is rejected.
 */
const val CALL_SNAPSHOT_MAX_AGE_MS = 30_000L

/** Only recent snapshots of a call that was in progress may be restored. */
fun PersistedCallSnapshot.isRestorable(nowMs: Long = System.currentTimeMillis()): Boolean =
    phase in setOf(PersistedCallPhase.Active, PersistedCallPhase.Connecting, PersistedCallPhase.Restoring) &&
        savedAtMs > 0L &&
        nowMs - savedAtMs in 0L..CALL_SNAPSHOT_MAX_AGE_MS

class PersistedCallStore(
    context: Context,
) {
    private val preferences = context.applicationContext.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE,
    )

    /** Drops stored call state when the signed-in session changes. */
    fun bindSession(ownerUserId: String, token: String) {
        // Only the SHA-256 hex digest of "ownerUserId:token" is stored, never the raw token.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("$ownerUserId:$token".toByteArray(Charsets.UTF_8))
        val session = digest.joinToString("") { "%02x".format(it) }
        // A first bind, or a bind with a different user or token, drops the snapshot and the
        // pending action and writes the new marker in one edit. commit writes synchronously, so a
        // read that follows sees the cleared state.
        if (preferences.getString("owner_session", null) != session) {
            preferences.edit()
                .remove(KEY_SNAPSHOT)
                .remove(KEY_PENDING_ACTION)
                .putString("owner_session", session)
                .commit()
        }
    }

    fun readSnapshot(): PersistedCallSnapshot? {
        // No marker means no bound session, so any leftover snapshot is discarded.
        if (!preferences.contains("owner_session")) {
            clearSnapshot()
            return null
        }
        val stored = preferences.getString(KEY_SNAPSHOT, null) ?: return null
        // A missing required key, a malformed JSON string or an unknown enum name throws here. The
        // failure path removes the stored snapshot, so it is not parsed again.
        return runCatching {
            val json = JSONObject(stored)
            PersistedCallSnapshot(
                savedAtMs = json.optLong("savedAtMs", 0L),
                callId = json.getString("callId"),
                remoteUserId = json.getString("remoteUserId"),
                remoteName = json.getString("remoteName"),
                remoteAvatarUrl = json.optString("remoteAvatarUrl").takeIf { it.isNotEmpty() },
                callType = CallType.valueOf(json.getString("callType")),
                participantRole = CallParticipantRole.valueOf(json.getString("participantRole")),
                phase = PersistedCallPhase.valueOf(json.getString("phase")),
                startedAtMs = json.optLong("startedAtMs").takeIf { it > 0L },
                isMuted = json.optBoolean("isMuted", false),
                wantsLocalVideo = json.optBoolean("wantsLocalVideo", false),
                roomName = json.optString("roomName").takeIf { it.isNotEmpty() },
                isSelfDeafened = json.optBoolean("isSelfDeafened", false),
                muteBeforeDeafen = json.optBoolean("muteBeforeDeafen", false),
            )
        }.onFailure {
            clearSnapshot()
        }.getOrNull()
    }

    fun writeSnapshot(snapshot: PersistedCallSnapshot) {
        val json = JSONObject()
            .put("savedAtMs", snapshot.savedAtMs)
            .put("callId", snapshot.callId)
            .put("remoteUserId", snapshot.remoteUserId)
            .put("remoteName", snapshot.remoteName)
            .put("remoteAvatarUrl", snapshot.remoteAvatarUrl)
            .put("callType", snapshot.callType.name)
            .put("participantRole", snapshot.participantRole.name)
            .put("phase", snapshot.phase.name)
            .put("startedAtMs", snapshot.startedAtMs ?: 0L)
            .put("isMuted", snapshot.isMuted)
            .put("isSelfDeafened", snapshot.isSelfDeafened)
            .put("muteBeforeDeafen", snapshot.muteBeforeDeafen)
            .put("wantsLocalVideo", snapshot.wantsLocalVideo)
            .put("roomName", snapshot.roomName ?: "")
        // apply writes asynchronously and replaces any earlier snapshot.
        preferences.edit().putString(KEY_SNAPSHOT, json.toString()).apply()
    }

    fun clearSnapshot() {
        preferences.edit().remove(KEY_SNAPSHOT).apply()
    }

    fun readPendingAction(): PendingCallAction? {
        val stored = preferences.getString(KEY_PENDING_ACTION, null) ?: return null
        return runCatching {
            val json = JSONObject(stored)
            PendingCallAction(
                callId = json.getString("callId"),
                action = PendingCallActionKind.valueOf(json.getString("action")),
            )
        }.onFailure {
            // An unreadable action is removed so it is not retried on every read.
            clearPendingAction()
        }.getOrNull()
    }

    fun writePendingAction(action: PendingCallAction) {
        val json = JSONObject()
            .put("callId", action.callId)
            .put("action", action.action.name)
        // Only one pending action is kept. A new write replaces the previous one.
        preferences.edit().putString(KEY_PENDING_ACTION, json.toString()).apply()
    }

    fun clearPendingAction() {
        preferences.edit().remove(KEY_PENDING_ACTION).apply()
    }

    private companion object {
        const val PREFERENCES_NAME = "elsalor_calls"
        const val KEY_SNAPSHOT = "snapshot"
        const val KEY_PENDING_ACTION = "pending_action"
    }
}
