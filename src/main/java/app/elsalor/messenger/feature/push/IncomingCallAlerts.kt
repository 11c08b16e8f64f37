/*
 * Keeps at most one incoming-call alert per active session in private shared preferences and
 * checks push data against the server before ringing. resolve turns push data into an
 * IncomingCallAlert after age, policy, server and session checks. present stores it as "active"
 * and starts IncomingCallService, posting a plain notification if that fails. dismiss writes a
 * terminal marker, clears the matching active alert, cancels the notification and broadcasts the
 * cancellation. The synchronized methods share the object's lock, so present's nested calls to
 * active and dismiss run under one lock.
 */
package app.elsalor.messenger.feature.push

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import app.elsalor.messenger.core.common.model.CallNotificationContract
import app.elsalor.messenger.data.auth.storage.AndroidKeystoreSessionTokenStore
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object IncomingCallAlerts {
  private fun prefs(context: Context) =
    context.getSharedPreferences("elsalor_incoming_calls", Context.MODE_PRIVATE)

  private fun key(context: Context): String? =
    PushPreferences.activeSessionKey(context)

  /**
   * Scopes markers to the current session key, so a call ended under one session does not block it
   * under another.
   */
  private fun terminalKey(context: Context, callId: String): String =
    "terminal:${key(context)}:$callId"

  /**
   * The stored value is an expiry time in epoch milliseconds; a missing marker reads as 0, which
   * never counts as terminal.
   */
  @Synchronized
  fun isTerminal(context: Context, callId: String): Boolean = prefs(context)
    .getLong(terminalKey(context, callId), 0L) > System.currentTimeMillis()

  @Synchronized
  fun active(context: Context): IncomingCallAlert? = runCatching {
    val raw = prefs(context).getString("active", null) ?: return null
    IncomingCallAlert.fromJson(JSONObject(raw))
  }.getOrNull()?.takeIf {
    it.sessionKey == key(context) &&
      PushPreferences.acceptsRecipient(context, it.recipientId) &&
      it.expiresAtMs > System.currentTimeMillis() &&
      !isTerminal(context, it.callId)
  }

  @Synchronized
  fun present(context: Context, alert: IncomingCallAlert) {
    if (
      alert.sessionKey != key(context) ||
        !PushPreferences.acceptsRecipient(context, alert.recipientId) ||
        alert.expiresAtMs <= System.currentTimeMillis() ||
        isTerminal(context, alert.callId)
    ) return
    // Only one alert stays active: a different call already ringing is dismissed first, which also
    // marks it terminal.
    active(context)?.takeIf { it.callId != alert.callId }?.let { dismiss(context, it.callId) }
    // commit, unlike apply, writes to disk before returning.
    prefs(context).edit()
      .putString("active", alert.toJson().toString())
      .commit()
    val intent = Intent(context, IncomingCallService::class.java)
      .putExtra("call_id", alert.callId)
    try {
      ContextCompat.startForegroundService(context, intent)
    } catch (e: Exception) {
      // Fall back to a plain notification when the foreground service can't be started.
      context.getSystemService(NotificationManager::class.java)!!.notify(
        CallNotificationContract.incomingNotificationId(alert.callId),
        IncomingCallService.notification(context, alert),
      )
    }
  }

  @Synchronized
  fun dismiss(context: Context, callId: String) {
    val preferences = prefs(context)
    val editor = preferences.edit()
    // Drop expired terminal markers.
    preferences.all
      .filter { (key, value) -> key.startsWith("terminal:") && ((value as? Long) ?: 0L) <= System.currentTimeMillis() }
      .keys
      .forEach(editor::remove)
    // Keep only the 63 latest-expiring terminal markers.
    preferences.all
      .filterKeys { key -> key.startsWith("terminal:") }
      .entries
      .sortedBy { (it.value as? Long) ?: 0L }
      .dropLast(63)
      .forEach { editor.remove(it.key) }
    // The new marker lasts two minutes: dismissed at time t, the call stays blocked until t +
    // 120000.
    editor.putLong(terminalKey(context, callId), System.currentTimeMillis() + 120_000L)
    val active = preferences.getString("active", null)
    // Clears the stored alert only when it belongs to this call; unreadable JSON counts as no
    // match.
    if (active != null && runCatching { JSONObject(active).optString("callId") == callId }.getOrDefault(false)) {
      editor.remove("active")
    }
    editor.commit()
    context.getSystemService(NotificationManager::class.java)!!
      .cancel(CallNotificationContract.incomingNotificationId(callId))
    // setPackage limits the cancellation broadcast to this app's own receivers.
    context.sendBroadcast(
      Intent("app.elsalor.messenger.calls.action.CALL_CANCELLED")
        .setPackage(context.packageName)
        .putExtra("push_recipient_id", PushPreferences.activeRecipient(context))
        .putExtra("call_id", callId)
    )
  }

  suspend fun resolve(
    context: Context,
    data: Map<String, String>,
    sentAtMs: Long = System.currentTimeMillis(),
  ): IncomingCallAlert? {
    val resolvedKey = key(context) ?: return null
    val recipientId = data["recipientId"] ?: return null
    val callId = data["callId"]?.takeIf(String::isNotBlank) ?: return null
    val callerId = data["callerId"] ?: return null
    // A missing or unparseable createdAt falls back to sentAtMs.
    val createdAt = data["createdAt"]?.let { raw ->
      runCatching { Instant.parse(raw).toEpochMilli() }.getOrNull()
    } ?: sentAtMs
    val age = System.currentTimeMillis() - createdAt
    // Example: a call created 31 s ago has age 31000, outside 0..30000, so it is dropped; a future
    // timestamp gives a negative age and is dropped too.
    if (age !in 0..30_000 || isTerminal(context, callId)) return null

    val resolved = AccountAlertResolver.resolve(context, recipientId) ?: return null
    val snapshot = resolved.snapshot
    if (!snapshot.allows("call:incoming", callerId = callerId)) return null
    val expiresAt = ringingExpiry(context, resolved.token, callId, callerId) ?: return null
    // The suspending calls above may outlast a session change, so key and token are checked again
    // before the alert is built.
    if (key(context) != resolvedKey || !PushPreferences.isSessionActive(context, recipientId, resolved.token)) {
      return null
    }
    // The call may have been dismissed while the server request ran.
    if (isTerminal(context, callId)) return null
    val redacted = redactNotificationData(snapshot.policy, data, "Elsalor")
    return IncomingCallAlert(
      callId = callId,
      callerId = callerId,
      callerName = redacted["callerName"] ?: redacted["title"] ?: "Elsalor",
      callType = data["callType"] ?: "audio",
      recipientId = recipientId,
      sessionKey = resolvedKey,
      expiresAtMs = expiresAt,
      badgeEnabled = redacted["badgeEnabled"] != "false",
    )
  }

  private suspend fun ringingExpiry(
    context: Context,
    token: String,
    callId: String,
    callerId: String,
  ): Long? = withContext(Dispatchers.IO) {
    val base = PushPreferences.apiBaseUrl(context) ?: return@withContext null
    val encodedCall = URLEncoder.encode(callId, "UTF-8")
    val connection = URL("${base.trimEnd('/')}/calls/$encodedCall/incoming")
      .openConnection() as HttpURLConnection
    try {
      // Redirects are not followed, so a 3xx response fails the 200 check and yields null.
      connection.instanceFollowRedirects = false
      connection.connectTimeout = 3_000
      connection.readTimeout = 3_000
      connection.setRequestProperty("Authorization", "Bearer $token")
      if (connection.responseCode != 200) return@withContext null
      // Ignore the answer if the stored session changed meanwhile.
      if (AndroidKeystoreSessionTokenStore(context).readToken() != token) return@withContext null
      val json = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
      // A missing expiresAtMs reads as 0, which makes remaining negative and rejects the answer.
      val expiresAt = json.optLong("expiresAtMs")
      val remaining = expiresAt - System.currentTimeMillis()
      // incoming must be a JSON boolean true. Example: an expiry 20000 ms ahead passes, while
      // 45000 ms ahead exceeds the 30000 limit and is rejected.
      if (
        json.opt("incoming") == true &&
          json.optString("callerId") == callerId &&
          remaining in 1..30_000
      ) expiresAt else null
    } catch (e: Exception) {
      // Any network, I/O or parse failure is treated as the call not ringing.
      null
    } finally {
      connection.disconnect()
    }
  }
}
