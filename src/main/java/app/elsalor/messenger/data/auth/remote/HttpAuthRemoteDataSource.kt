/*
 * Wraps an HTTP JSON API for account and session work: password and Google sign-in, registration,
 * session revocation, the startup bootstrap, profile and password changes, and the end-to-end key
 * backup. Public methods build an optional JSON body and call requestJson, then map the returned
 * JSONObject into session models through the private extension parsers further down. requestJson
 * does the blocking HttpURLConnection exchange on Dispatchers.IO, turns any non-2xx status into
 * RemoteAuthException, and reports a 401 to SessionInvalidation unless it is a wrong current
 * password on change-password. Methods without a token parameter read one from tokenProvider at
 * call time; a blank token fails with a 401 RemoteAuthException before any request is sent.
 */
package app.elsalor.messenger.data.auth.remote

import android.os.Build
import app.elsalor.messenger.core.common.session.SessionInvalidation
import app.elsalor.messenger.core.common.time.responseCodeTrackingServerTime
import app.elsalor.messenger.data.auth.model.SessionChat
import app.elsalor.messenger.data.auth.model.SessionChatMember
import app.elsalor.messenger.data.auth.model.SessionE2eeState
import app.elsalor.messenger.data.auth.model.SessionLastMessage
import app.elsalor.messenger.data.auth.model.SessionRealtimeConfig
import app.elsalor.messenger.data.auth.model.SessionUser
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@Suppress("DEPRECATION")
class HttpAuthRemoteDataSource(
    baseUrl: String,
    private val tokenProvider: suspend () -> String? = { null }
) : AuthRemoteDataSource {
    private val apiBaseUrl = baseUrl.trim().trimEnd('/')
    internal val legacyReceiptPermits = Semaphore(4)

    override suspend fun login(username: String, password: String): AuthTokenPayload {
        // The username is trimmed, loses one leading "@" and is lowercased, so "  @Alice " is sent
        // as "alice".
        val body = JSONObject()
            .put("username", normalizeUsername(username))
            .put("password", password)
        val response = requestJson(
            method = "POST",
            path = "/auth/login",
            requestBody = body
        )
        // A 2xx response without a non-blank "token" still fails here with an IOException from
        // requireString.
        return AuthTokenPayload(token = response.requireString("token"))
    }

    override suspend fun loginWithGoogle(
        idToken: String,
        username: String?
    ): AuthTokenPayload {
        val body = JSONObject().put("idToken", idToken.trim())
        // The username is only sent when non-blank; a 400 from this endpoint without an error text
        // maps to the choose-a-username message, and the response's requiresUsername flag is
        // carried on the exception.
        username
            ?.takeIf(String::isNotBlank)
            ?.let { body.put("username", normalizeUsername(it)) }

        val response = requestJson(
            method = "POST",
            path = "/auth/google",
            requestBody = body
        )

        return AuthTokenPayload(token = response.requireString("token"))
    }

    override suspend fun register(
        username: String,
        displayName: String,
        password: String,
        email: String?,
        publicKeyJwk: String?,
        encryptedPrivateKey: String?,
        keySalt: String?,
    ): AuthTokenPayload {
        val body = JSONObject()
            .put("username", normalizeUsername(username))
            .put("displayName", displayName.trim())
            .put("password", password)
            .put("email", email?.trim()?.lowercase()?.takeIf(String::isNotBlank) ?: JSONObject.NULL)

        if (!publicKeyJwk.isNullOrBlank()) {
            // The JWK string is parsed into a nested JSON object, so malformed key text throws
            // JSONException here, before any network call.
            body.put("publicKey", JSONObject(publicKeyJwk))
        }
        // The private key and its salt are only sent as a pair; if either is blank both are left
        // out without an error.
        if (!encryptedPrivateKey.isNullOrBlank() && !keySalt.isNullOrBlank()) {
            body.put("encryptedPrivateKey", encryptedPrivateKey)
            body.put("keySalt", keySalt)
        }

        val response = requestJson(
            method = "POST",
            path = "/auth/register",
            requestBody = body
        )

        return AuthTokenPayload(token = response.requireString("token"))
    }

    override suspend fun revokeCurrentSession(token: String) {
        // The response body is ignored; success is simply the absence of an exception, and a blank
        // 2xx body is accepted by requestJson.
        requestJson(
            method = "DELETE",
            path = "/users/me/sessions/current",
            authToken = token
        )
    }

    override suspend fun bootstrap(token: String): BootstrapPayload {
        val response = requestJson(
            method = "GET",
            path = "/mobile/bootstrap",
            authToken = token
        )

        // getJSONObject throws JSONException when "user" is missing, while a missing "chats" array
        // becomes an empty list through toSessionChats.
        val user = response.getJSONObject("user").toSessionUser()
        val inlineChats = response.optJSONArray("chats").toSessionChats()

        // Own last messages that lack an id or read state are completed from the chat history.
        val resolvedChats = resolveChats(inlineChats, user, token)

        // contractsVersion and serverTime must be non-blank, and missing e2ee or realtime objects
        // throw JSONException, so the whole bootstrap fails rather than returning partial state.
        return BootstrapPayload(
            contractsVersion = response.requireString("contractsVersion"),
            serverTimeIso = response.requireString("serverTime"),
            user = user,
            chats = resolvedChats,
            e2ee = response.getJSONObject("e2ee").toSessionE2eeState(),
            realtime = response.getJSONObject("realtime").toRealtimeConfig()
        )
    }

    override suspend fun getE2eeBackup(token: String): E2eeBackupPayload {
        val response = requestJson(
            method = "GET",
            path = "/auth/e2ee-backup",
            authToken = token
        )

        return response.toE2eeBackupPayload()
    }

    override suspend fun updateQuickReactionEmoji(emoji: String?): SessionUser {
        // The token is read fresh from tokenProvider on each call; null is turned into an empty
        // string, which the blank check then rejects.
        val token = currentAuthToken()
        if (token.isBlank()) {
            throw RemoteAuthException(401, "Сессия истекла. Войдите снова, чтобы продолжить.")
        }

        val response = requestJson(
            method = "PUT",
            path = "/users/me",
            authToken = token,
            requestBody = JSONObject().put("quickReactionEmoji", emoji ?: JSONObject.NULL)
        )

        return response.toSessionUser()
    }

    override suspend fun updateProfile(
        displayName: String?,
        bio: String?,
        email: String?,
        phone: String?,
        avatarUrl: String?,
    ): SessionUser {
        val token = currentAuthToken()
        if (token.isBlank()) {
            throw RemoteAuthException(401, "Сессия истекла. Войдите снова, чтобы продолжить.")
        }
        // Only non-null arguments become fields, so the server receives just the fields being
        // changed; a blank avatar is sent as JSON null to clear it, while a blank email is sent as
        // an empty string.
        val body = JSONObject()
        if (displayName != null) body.put("displayName", displayName.trim())
        if (bio != null) body.put("bio", bio.trim())
        if (email != null) body.put("email", email.trim().lowercase())
        if (phone != null) body.put("phone", phone.trim())
        if (avatarUrl != null) body.put("avatar", avatarUrl.trim().takeIf { it.isNotBlank() } ?: JSONObject.NULL)
        return requestJson("PUT", "/users/me", authToken = token, requestBody = body).toSessionUser()
    }

    override suspend fun setAccountPassword(newPassword: String): Result<Unit> {
        val token = currentAuthToken()
        if (token.isBlank()) return missingSessionResult()
        // The java.util.concurrent CancellationException is the type that Kotlin coroutine
        // cancellation uses, so catching it first keeps cancellation propagating instead of being
        // turned into a failed Result.
        return try {
            requestJson(
                method = "POST",
                path = "/auth/set-password",
                authToken = token,
                requestBody = JSONObject().put("newPassword", newPassword)
            )
            Result.success(Unit)
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            Result.failure(exception)
        }
    }

    override suspend fun saveE2eeBackup(
        encryptedPrivateKey: String,
        keySalt: String,
        publicKeyJwk: String?,
    ): Result<Unit> {
        val token = currentAuthToken()
        if (token.isBlank()) return missingSessionResult()

        return try {
            // Building the body sits inside the try so a malformed publicKeyJwk becomes
            // Result.failure instead of escaping as a JSONException.
            val body = JSONObject()
                .put("encryptedPrivateKey", encryptedPrivateKey)
                .put("keySalt", keySalt)

            if (!publicKeyJwk.isNullOrBlank()) {
                body.put("publicKey", JSONObject(publicKeyJwk))
            }

            requestJson(
                method = "PUT",
                path = "/auth/e2ee-backup",
                authToken = token,
                requestBody = body
            )
            Result.success(Unit)
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            Result.failure(exception)
        }
    }

    override suspend fun changePassword(
        currentPassword: String,
        newPassword: String,
        encryptedPrivateKey: String?,
        keySalt: String?
    ): Result<Unit> {
        val token = currentAuthToken()
        if (token.isBlank()) return missingSessionResult()
        return try {
            val body = JSONObject()
                .put("currentPassword", currentPassword)
                .put("newPassword", newPassword)
            // As in register, the re-encrypted private key and salt are sent only when both are
            // non-blank.
            if (!encryptedPrivateKey.isNullOrBlank() && !keySalt.isNullOrBlank()) {
                body.put("encryptedPrivateKey", encryptedPrivateKey)
                body.put("keySalt", keySalt)
            }
            requestJson(
                method = "POST",
                path = "/auth/change-password",
                authToken = token,
                requestBody = body
            )
            Result.success(Unit)
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            Result.failure(exception)
        }
    }

    // Whitespace around the provided token is trimmed before use, so a token of only spaces counts
    // as missing.
    private suspend fun currentAuthToken(): String = tokenProvider().orEmpty().trim()

    private fun missingSessionResult(): Result<Unit> = Result.failure(
        RemoteAuthException(401, "Сессия истекла. Войдите снова, чтобы продолжить.")
    )

    // Every request in this class goes through here; the connection is always disconnected, and
    // callers receive either parsed JSON, a RemoteAuthException for HTTP errors, or an IOException
    // for transport and parse failures.
    internal suspend fun requestJson(
        method: String,
        path: String,
        authToken: String? = null,
        requestBody: JSONObject? = null
    ): JSONObject = withContext(Dispatchers.IO) {
        val connection = (URL(buildUrl(path)).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = READ_TIMEOUT_MS
            doInput = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty(
                "User-Agent",
                "Elsalor Android (${Build.MANUFACTURER} ${Build.MODEL}; Android ${Build.VERSION.RELEASE})"
            )
            if (authToken != null) {
                setRequestProperty("Authorization", "Bearer $authToken")
            }
            // Writing the body opens the connection; if that fails the connection is disconnected
            // here because the try-finally below has not been entered yet.
            if (requestBody != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                try {
                    OutputStreamWriter(outputStream, Charsets.UTF_8).buffered().use { writer ->
                        writer.write(requestBody.toString())
                    }
                } catch (exception: Throwable) {
                    disconnect()
                    throw exception
                }
            }
        }

        try {
            val statusCode = connection.responseCodeTrackingServerTime()
            // On error statuses HttpURLConnection exposes the body through errorStream, which may
            // be null; the safe call below then yields an empty string.
            val stream = if (statusCode in SUCCESS_RANGE) {
                connection.inputStream
            } else {
                connection.errorStream
            }

            val rawResponse = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (statusCode !in SUCCESS_RANGE) {
                // A 401 meaning the old password was wrong is the only 401 that is not reported as
                // an invalid session, so a typo does not sign the user out.
                val isWrongCurrentPassword =
                    path == "/auth/change-password" &&
                        extractErrorMessage(rawResponse) == "Current password is incorrect"
                if (statusCode == 401 && !isWrongCurrentPassword) {
                    SessionInvalidation.report(authToken)
                }
                // The server's "error" text is preferred; only when it is absent does
                // defaultErrorMessage pick a message by path and status.
                throw RemoteAuthException(
                    statusCode = statusCode,
                    userMessage = extractErrorMessage(rawResponse)
                        ?: defaultErrorMessage(statusCode, path),
                    requiresUsername = extractRequiresUsername(rawResponse)
                )
            }

            // A blank 2xx body, such as from revoking a session, becomes an empty object so
            // callers need no null handling.
            if (rawResponse.isBlank()) {
                JSONObject()
            } else {
                try {
                    JSONObject(rawResponse)
                } catch (exception: JSONException) {
                    // Malformed JSON is rethrown as IOException so callers see the same exception
                    // type as for network failures.
                    throw IOException("Server returned malformed JSON", exception)
                }
            }
        } finally {
            connection.disconnect()
        }
    }

    private fun buildUrl(path: String): String {
        // A path without a leading slash gets one, so "users/me" and "/users/me" build the same
        // URL.
        val normalizedPath = if (path.startsWith("/")) path else "/$path"
        return "$apiBaseUrl$normalizedPath"
    }

    private fun JSONObject.toSessionUser(): SessionUser {
        // The display name falls back from displayName to name to username;
        // {"displayName":"","name":"Ann","username":"ann"} gives "Ann".
        val displayNameValue = optString("displayName").takeIf(String::isNotBlank)
        val legacyNameValue = optString("name").takeIf(String::isNotBlank)
        val name = displayNameValue ?: legacyNameValue ?: requireString("username")
        // The isNull checks for bio and phone matter because Android's optString returns the text
        // "null" for an explicit JSON null; a null or missing bio becomes "".
        return SessionUser(
            id = requireString("id"),
            username = requireString("username"),
            displayName = name,
            avatar = resolveAvatarUrl(optString("avatar")),
            bio = if (isNull("bio")) "" else optString("bio"),
            phone = if (isNull("phone")) "" else optString("phone"),
            email = optNullableString("email"),
            quickReactionEmoji = optQuickReactionEmoji(),
            hasPassword = optBoolean("hasPassword", false),
            hasKeyBackup = optBoolean("hasKeyBackup", false),
            authProvider = optString("authProvider").ifBlank { "local" },
            keyBackupType = optString("keyBackupType").ifBlank { "account_password" },
            needsE2eeBackupSetup = optBoolean("needsE2eeBackupSetup", false),
            hasE2eePublicKey = optBoolean("hasE2eePublicKey", false),
        )
    }

    private fun JSONArray?.toSessionChats(): List<SessionChat> {
        if (this == null) {
            return emptyList()
        }

        // Entries that are not JSON objects are skipped, while a chat object missing a required
        // field throws and fails the whole list.
        return buildList(length()) {
            for (index in 0 until length()) {
                val item = optJSONObject(index) ?: continue
                add(item.toSessionChat())
            }
        }
    }

    // Several fields accept more than one key: membersCount falls back to memberCount, the
    // discussion id and title have alternate keys, isBlockedByMe is true if any of four flags is
    // true, and a TTL of zero or less becomes null.
    private fun JSONObject.toSessionChat(): SessionChat = SessionChat(
        id = requireString("id"),
        name = requireString("name"),
        avatar = resolveAvatarUrl(optString("avatar")),
        isGroup = optBoolean("isGroup", false),
        isChannel = optBoolean("isChannel", false),
        chatType = optString("chatType").ifBlank { "direct" },
        otherMembers = optJSONArray("otherMembers").toSessionMembers(),
        otherUserIds = optJSONArray("otherUserIds").toStringList(),
        lastMessage = optJSONObject("lastMessage")?.toLastMessage(),
        unreadCount = optInt("unreadCount", 0),
        createdAtIso = requireString("createdAt"),
        lastSeenAtIso = optNullableString("lastSeenAt"),
        username = optNullableString("username"),
        isPinned = optBoolean("isPinned", false),
        notificationsEnabled = optBoolean("notificationsEnabled", true),
        isArchived = optBoolean("isArchived", false),
        description = optNullableString("description"),
        isPublic = optNullableBoolean("isPublic"),
        commentsEnabled = optNullableBoolean("commentsEnabled"),
        isAdmin = optBoolean("isAdmin", false),
        isOwner = optBoolean("isOwner", false),
        membersCount = optInt("membersCount", optInt("memberCount", 0)),
        allowSelfSubscribe = optBoolean("allowSelfSubscribe", false),
        isPreview = optBoolean("isPreview", false),
        discussionChatId = optNullableString("discussionChatId")
            ?: optNullableString("discussionId"),
        discussionTitle = optNullableString("discussionTitle")
            ?: optJSONObject("discussion")?.let { it.optNullableString("name") },
        isBlockedByMe = optBoolean("isBlockedByMe", false) ||
            optBoolean("blocked", false) ||
            optBoolean("isBlocked", false) ||
            optBoolean("blockedByMe", false),
        disappearingTtlSeconds = optInt("disappearingTtlSeconds", 0).takeIf { it > 0 }
    )

    // Null and blank entries are dropped, so ["a", null, " "] becomes ["a"]; the isNull check
    // stops a JSON null turning into the text "null".
    private fun JSONArray?.toStringList(): List<String> {
        if (this == null) return emptyList()
        return buildList(length()) {
            for (index in 0 until length()) {
                val value = if (isNull(index)) "" else optString(index)
                if (value.isNotBlank()) add(value)
            }
        }
    }

    // A member without a usable display name or username is shown as "Unknown"; a member object
    // without an id throws IOException from requireString.
    private fun JSONArray?.toSessionMembers(): List<SessionChatMember> {
        if (this == null) return emptyList()
        return buildList(length()) {
            for (index in 0 until length()) {
                val item = optJSONObject(index) ?: continue
                val username = item.optNullableString("username")
                add(
                    SessionChatMember(
                        id = item.requireString("id"),
                        username = username,
                        displayName = item.optString("displayName")
                            .takeIf(String::isNotBlank)
                            ?: item.optString("username").takeIf(String::isNotBlank)
                            ?: "Unknown",
                        avatar = resolveAvatarUrl(item.optString("avatar")),
                        lastSeenAtIso = item.optNullableString("lastSeenAt")
                    )
                )
            }
        }
    }

    // id and read stay nullable because the server may omit them, while time and senderId are
    // required and throw IOException when missing or blank.
    internal fun JSONObject.toLastMessage(): SessionLastMessage = SessionLastMessage(
        id = optNullableString("id"),
        read = optNullableBoolean("read"),
        text = optNullableString("text"),
        iv = optNullableString("iv"),
        timeIso = requireString("time"),
        senderId = requireString("senderId"),
        mediaUrl = optNullableString("mediaUrl"),
        mediaType = optNullableString("mediaType")
    )

    // Keys absent from the e2ee object default to no backup and no keys, with the backup type
    // defaulting to "account_password".
    private fun JSONObject.toSessionE2eeState(): SessionE2eeState = SessionE2eeState(
        encryptedPrivateKey = optNullableString("encryptedPrivateKey"),
        keySalt = optNullableString("keySalt"),
        hasKeyBackup = optBoolean("hasKeyBackup", false),
        keyBackupType = optString("keyBackupType").ifBlank { "account_password" },
        hasKeys = optBoolean("hasKeys", false)
    )

    // Parses the same fields and defaults as toSessionE2eeState, but into the standalone backup
    // payload returned by getE2eeBackup.
    private fun JSONObject.toE2eeBackupPayload(): E2eeBackupPayload = E2eeBackupPayload(
        encryptedPrivateKey = optNullableString("encryptedPrivateKey"),
        keySalt = optNullableString("keySalt"),
        hasKeyBackup = optBoolean("hasKeyBackup", false),
        keyBackupType = optString("keyBackupType").ifBlank { "account_password" },
        hasKeys = optBoolean("hasKeys", false)
    )

    // Each realtime setting falls back to a fixed default when missing or blank, so an empty
    // realtime object still yields a full config.
    private fun JSONObject.toRealtimeConfig(): SessionRealtimeConfig = SessionRealtimeConfig(
        socketAuth = optString("socketAuth").ifBlank { "bearer_preferred" },
        legacyRegisterEvent = optString("legacyRegisterEvent").ifBlank { "register" },
        pendingCallEvent = optString("pendingCallEvent").ifBlank { "call:pending:get" }
    )

    // The value is trimmed before the check, so a missing, blank or whitespace-only field throws
    // IOException naming the field.
    internal fun JSONObject.requireString(name: String): String {
        return optString(name)
            .trim()
            .ifBlank { throw IOException("Missing required field: $name") }
    }

    // isNull is true both for an absent key and for JSON null, so both map to null, and blank text
    // also maps to null.
    private fun JSONObject.optNullableString(name: String): String? {
        if (isNull(name)) return null
        return optString(name).trim().takeIf(String::isNotBlank)
    }

    // Three cases are kept apart: a missing key yields DEFAULT_QUICK_REACTION_EMOJI, an explicit
    // null means the user cleared it and yields null, and a blank string falls back to the
    // default.
    private fun JSONObject.optQuickReactionEmoji(): String? {
        if (!has("quickReactionEmoji")) return DEFAULT_QUICK_REACTION_EMOJI
        if (isNull("quickReactionEmoji")) return null
        return optString("quickReactionEmoji").trim().takeIf(String::isNotBlank)
            ?: DEFAULT_QUICK_REACTION_EMOJI
    }

    // Unlike optBoolean with a default, an absent or null key yields null so callers can tell "not
    // sent" from false.
    private fun JSONObject.optNullableBoolean(name: String): Boolean? =
        if (has(name) && !isNull(name)) optBoolean(name) else null

    private fun normalizeUsername(value: String): String {
        return value.trim().removePrefix("@").lowercase()
    }

    // Only a JSON body with a non-blank "error" string yields a message; non-JSON bodies such as
    // HTML error pages give null.
    private fun extractErrorMessage(responseBody: String): String? {
        if (responseBody.isBlank()) {
            return null
        }

        return try {
            JSONObject(responseBody).optString("error").trim().takeIf(String::isNotBlank)
        } catch (_: JSONException) {
            null
        }
    }

    // A body that is blank or not JSON counts as not requiring a username.
    private fun extractRequiresUsername(responseBody: String): Boolean {
        if (responseBody.isBlank()) {
            return false
        }

        return try {
            JSONObject(responseBody).optBoolean("requiresUsername", false)
        } catch (_: JSONException) {
            false
        }
    }

    // Branch order matters: any login failure gets the login message whatever the status, and a
    // Google 400 is checked before the generic Google message; e.g. a 500 on /users/me falls
    // through to the unexpected-response message.
    private fun defaultErrorMessage(statusCode: Int, path: String): String {
        return when {
            path.contains("/auth/login") -> "Сейчас не удалось войти."
            path.contains("/auth/google") && statusCode == 400 ->
                "Выберите имя пользователя, чтобы завершить вход через Google."
            path.contains("/auth/google") -> "Сейчас не удалось войти через Google."
            path.contains("/auth/register") -> "Сейчас не удалось создать аккаунт."
            path.contains("/auth/change-password") && statusCode == 401 -> "Неверный текущий пароль."
            path.contains("/auth/change-password") && statusCode == 400 -> "Пароль слишком слабый."
            path.contains("/auth/change-password") -> "Сейчас не удалось изменить пароль."
            statusCode == 401 -> "Сессия больше недействительна."
            else -> "Сервер вернул неожиданный ответ."
        }
    }

    private fun resolveAvatarUrl(raw: String): String {
        val value = raw.trim()
        if (value.isBlank()) {
            return ""
        }

        if (value.startsWith("https://") || value.startsWith("http://")) {
            return value
        }

        if (value.startsWith("/")) {
            return apiBaseUrl.removeSuffix("/api") + value
        }

        return ""
    }

    private companion object {
        /**
         * Both limits are in milliseconds and apply to connecting and to each blocking read.
         */
        const val CONNECT_TIMEOUT_MS = 15000
        const val DEFAULT_QUICK_REACTION_EMOJI = "\u2764\ufe0f"
        const val READ_TIMEOUT_MS = 15000
        val SUCCESS_RANGE = 200..299
    }
}
