/*
 * Keeps push-related state in one private SharedPreferences file: the signed-in user id, a
 * fingerprint of its auth token, the API base URL, a random installation id, the last registered
 * FCM token and registration key, and five notification toggles. Session changes and the
 * session-gated runners share sessionLock, so a check and the action it guards cannot interleave
 * with activateSession or deactivateSession. A session must be activated before any gated call
 * runs, and deactivateSession drops the session together with the registered token.
 */
package app.elsalor.messenger.feature.push

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest
import java.util.UUID

object PushPreferences {
    private const val PREFS_NAME = "elsalor_push"
    private const val KEY_INSTALLATION_ID = "installation_id"
    private const val KEY_REGISTERED_FCM_TOKEN = "registered_fcm_token"
    private const val KEY_REGISTERED_FCM_REGISTRATION_KEY = "registered_fcm_registration_key"
    private const val KEY_MESSAGE_SOUNDS_ENABLED = "message_sounds_enabled"
    private const val KEY_VIBRATION_ENABLED = "vibration_enabled"
    private const val KEY_PREVIEWS_ENABLED = "previews_enabled"
    private const val KEY_CALL_SOUNDS_ENABLED = "call_sounds_enabled"
    private const val KEY_CALL_VIBRATION_ENABLED = "call_vibration_enabled"

    /**
     * Held by activateSession, deactivateSession, saveRegisteredTokenIfActive and both gated
     * runners, so each session check and its following step happen atomically.
     */
    private val sessionLock = Any()

    fun activeRecipient(context: Context): String? =
        prefs(context).getString("active_user_id", null)

    fun activeSessionKey(context: Context): String? =
        prefs(context).getString("active_session", null)

    /**
     * Runs action only while the stored user id equals recipientId, and never for a null or blank
     * id. The lock is held while action runs, which blocks session changes until it returns.
     */
    fun withRecipient(context: Context, recipientId: String?, action: () -> Unit) {
        synchronized(sessionLock) {
            if (acceptsRecipient(context, recipientId)) action()
        }
    }

    /**
     * Stricter than withRecipient: both the user id and the fingerprint of token must match the
     * stored session.
     */
    fun withActiveSession(
        context: Context,
        userId: String,
        token: String,
        action: () -> Unit,
    ) {
        synchronized(sessionLock) {
            if (isSessionActive(context, userId, token)) action()
        }
    }

    /**
     * Returns commit's result, which is true only once the write has reached disk. A null
     * apiBaseUrl leaves any earlier stored URL in place instead of clearing it.
     */
    fun activateSession(context: Context, userId: String, token: String, apiBaseUrl: String? = null): Boolean =
        synchronized(sessionLock) {
            // Switching to another user or token, such as from user u2 to u1, first dismisses any
            // alert that IncomingCallAlerts reports as active. Re-activating the same user with
            // the same token leaves that alert alone.
            if (!isSessionActive(context, userId, token)) {
                IncomingCallAlerts.active(context)?.let { IncomingCallAlerts.dismiss(context, it.callId) }
            }
            prefs(context).edit()
                .putString("active_user_id", userId)
                .putString("active_session", fingerprint(token))
                .also { editor -> if (apiBaseUrl != null) editor.putString("active_api_base_url", apiBaseUrl) }
                .commit()
        }

    /**
     * Dismisses any active call alert unconditionally and removes the registered FCM token and key
     * with the session, so isRegistered is false afterwards and the next session registers again.
     */
    fun deactivateSession(context: Context): Boolean =
        synchronized(sessionLock) {
            IncomingCallAlerts.active(context)?.let { IncomingCallAlerts.dismiss(context, it.callId) }
            prefs(context).edit()
                .remove("active_user_id")
                .remove("active_session")
                .remove("active_api_base_url")
                .remove(KEY_REGISTERED_FCM_TOKEN)
                .remove(KEY_REGISTERED_FCM_REGISTRATION_KEY)
                .commit()
        }

    /**
     * A null or blank recipientId is rejected before the stored id is read, so it can never match
     * an absent user. This check takes no lock by itself.
     */
    fun acceptsRecipient(context: Context, recipientId: String?): Boolean =
        !recipientId.isNullOrBlank() && prefs(context).getString("active_user_id", null) == recipientId

    fun apiBaseUrl(context: Context): String? =
        prefs(context).getString("active_api_base_url", null)

    /**
     * Only fingerprints are compared. A different token for the same user yields a different
     * digest and fails the check.
     */
    fun isSessionActive(context: Context, userId: String, token: String): Boolean =
        acceptsRecipient(context, userId) && prefs(context).getString("active_session", null) == fingerprint(token)

    /**
     * Nothing is saved when the given user and auth token no longer match the stored session, for
     * example after deactivateSession has run.
     */
    fun saveRegisteredTokenIfActive(
        context: Context,
        userId: String,
        authToken: String,
        fcmToken: String,
        registrationKey: String,
    ) = synchronized(sessionLock) {
        if (isSessionActive(context, userId, authToken)) {
            saveRegisteredToken(context, fcmToken, registrationKey)
        }
    }

    // Only a SHA-256 hex digest of the auth token is stored.
    private fun fingerprint(token: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(token.toByteArray())
            .joinToString("") { "%02x".format(it) }

    /**
     * Creates a random UUID on the first call and returns the stored one on later calls. The write
     * uses apply, so it is queued asynchronously while the id is returned at once.
     */
    fun getOrCreateInstallationId(context: Context): String {
        val prefs = prefs(context)
        return prefs.getString(KEY_INSTALLATION_ID, null) ?: UUID.randomUUID().toString().also { id ->
            prefs.edit().putString(KEY_INSTALLATION_ID, id).apply()
        }
    }

    /**
     * Both values must match. With nothing stored, both reads return null, which never equals the
     * non-null arguments, so the result is false.
     */
    fun isRegistered(context: Context, token: String, registrationKey: String): Boolean {
        val prefs = prefs(context)
        return prefs.getString(KEY_REGISTERED_FCM_TOKEN, null) == token &&
            prefs.getString(KEY_REGISTERED_FCM_REGISTRATION_KEY, null) == registrationKey
    }

    /**
     * Writes asynchronously with apply and does not check the session. saveRegisteredTokenIfActive
     * wraps this call with that check.
     */
    fun saveRegisteredToken(context: Context, token: String, registrationKey: String) {
        prefs(context).edit()
            .putString(KEY_REGISTERED_FCM_TOKEN, token)
            .putString(KEY_REGISTERED_FCM_REGISTRATION_KEY, registrationKey)
            .apply()
    }

    fun clearRegisteredToken(context: Context) {
        prefs(context).edit()
            .remove(KEY_REGISTERED_FCM_TOKEN)
            .remove(KEY_REGISTERED_FCM_REGISTRATION_KEY)
            .apply()
    }

    /**
     * Every toggle defaults to true when it was never set, so a fresh install has sounds,
     * vibration and previews turned on.
     */
    fun notificationSettings(context: Context): NotificationSettings {
        val prefs = prefs(context)
        return NotificationSettings(
            messageSoundsEnabled = prefs.getBoolean(KEY_MESSAGE_SOUNDS_ENABLED, true),
            vibrationEnabled = prefs.getBoolean(KEY_VIBRATION_ENABLED, true),
            previewsEnabled = prefs.getBoolean(KEY_PREVIEWS_ENABLED, true),
            callSoundsEnabled = prefs.getBoolean(KEY_CALL_SOUNDS_ENABLED, true),
            callVibrationEnabled = prefs.getBoolean(KEY_CALL_VIBRATION_ENABLED, true),
        )
    }

    fun setMessageSoundsEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_MESSAGE_SOUNDS_ENABLED, enabled).apply()
    }

    fun setVibrationEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_VIBRATION_ENABLED, enabled).apply()
    }

    fun setPreviewsEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_PREVIEWS_ENABLED, enabled).apply()
    }

    fun setCallSoundsEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_CALL_SOUNDS_ENABLED, enabled).apply()
    }

    fun setCallVibrationEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_CALL_VIBRATION_ENABLED, enabled).apply()
    }

    /**
     * Resolves through the application context, so any Context a caller passes yields the same
     * private file.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
