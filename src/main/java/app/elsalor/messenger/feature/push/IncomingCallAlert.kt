/*
 * Holds the data of one incoming call alert and converts it to and from a JSONObject under keys
 * matching its property names. An alert can therefore be stored or passed as text and rebuilt.
 */
package app.elsalor.messenger.feature.push

import org.json.JSONObject

data class IncomingCallAlert(
    val callId: String,
    val callerId: String,
    val callerName: String,
    val callType: String,
    val recipientId: String,
    val sessionKey: String,
    val expiresAtMs: Long,
    val badgeEnabled: Boolean = true,
) {
    fun toJson(): JSONObject =
        JSONObject()
            .put("callId", callId)
            .put("callerId", callerId)
            .put("callerName", callerName)
            .put("callType", callType)
            .put("recipientId", recipientId)
            .put("sessionKey", sessionKey)
            .put("expiresAtMs", expiresAtMs)
            .put("badgeEnabled", badgeEnabled)

    companion object {
        // Throws JSONException if a required key is missing or can't be read as the needed type;
        // only badgeEnabled may be missing.
        fun fromJson(json: JSONObject): IncomingCallAlert =
            IncomingCallAlert(
                callId = json.getString("callId"),
                callerId = json.getString("callerId"),
                callerName = json.getString("callerName"),
                callType = json.getString("callType"),
                recipientId = json.getString("recipientId"),
                sessionKey = json.getString("sessionKey"),
                expiresAtMs = json.getLong("expiresAtMs"),
                badgeEnabled = json.optBoolean("badgeEnabled", true),
            )
    }
}
