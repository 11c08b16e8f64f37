package app.elsalor.messenger.data.auth.remote

import java.util.Base64
import org.json.JSONObject

/**
 * The token returned by login, Google sign-in and register. It is JWT-shaped
 * (header.payload.signature); [userId] is the payload's "userId" claim, or null when the token
 * carries none. The signature is not checked here.
 */
data class AuthTokenPayload(
    val token: String,
) {
    val userId: String?
        get() = runCatching {
            val payload = token.split('.')[1]
            // Base64url, padded or not.
            val json = String(Base64.getUrlDecoder().decode(payload.trimEnd('=')), Charsets.UTF_8)
            JSONObject(json).optString("userId").takeIf { it.isNotBlank() }
        }.getOrNull()
}
