/*
 * Talks to the account, contacts, sessions, deletion, file and call-link endpoints of a JSON HTTP
 * API and maps the responses into the app's account models. Every call goes through request, which
 * runs on the IO dispatcher, sends the bearer token, writes an optional JSON body, and either
 * returns the raw response text or throws AccountRequestException for a non-2xx status. Callers
 * parse that text with org.json. State-changing calls use mutation, which requires a boolean true
 * confirmation field, and the lists of people go through people. Path and query pieces are
 * percent-encoded by segment, while parseAccountPolicy and toJson translate preferences between
 * the wire format and AccountPolicy and AccountPolicyChange.
 */
package app.elsalor.messenger.data.auth.account

import app.elsalor.messenger.core.common.model.AccountAlertChat
import app.elsalor.messenger.core.common.model.AccountAlertSnapshot
import app.elsalor.messenger.core.common.model.AccountAudience
import app.elsalor.messenger.core.common.model.AccountDeletion
import app.elsalor.messenger.core.common.model.AccountFile
import app.elsalor.messenger.core.common.model.AccountFilePage
import app.elsalor.messenger.core.common.model.AccountFileType
import app.elsalor.messenger.core.common.model.AccountPerson
import app.elsalor.messenger.core.common.model.AccountPolicy
import app.elsalor.messenger.core.common.model.AccountPolicyChange
import app.elsalor.messenger.core.common.model.AccountSession
import app.elsalor.messenger.core.common.model.AccountToggle
import app.elsalor.messenger.core.common.model.DeletionCredential
import app.elsalor.messenger.core.common.model.DeletionGroup
import app.elsalor.messenger.core.common.model.DeletionMember
import app.elsalor.messenger.core.common.model.QuietHours
import app.elsalor.messenger.core.common.session.SessionInvalidation
import app.elsalor.messenger.core.common.time.responseCodeTrackingServerTime

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds one bearer token for its whole life. openConnection can be replaced to supply connections
 * without a real network, and by default casts URL.openConnection to HttpURLConnection.
 */
class HttpAccountRemoteDataSource(
    baseApiUrl: String,
    private val token: String,
    private val openConnection: (URL) -> HttpURLConnection = { it.openConnection() as HttpURLConnection },
) : AccountRemoteDataSource, AccountManagementRemote {
    // Trailing slashes are trimmed so the leading slash of every path joins with exactly one
    // separator, e.g. a base ending api/ plus /chats gives api/chats.
    private val base = baseApiUrl.trimEnd('/')

    override suspend fun getPolicy(): AccountPolicy =
        parseAccountPolicy(JSONObject(request("GET", "/users/me/preferences")))

    // PATCH sends only the fields from change.toJson, and the server's full preferences object is
    // parsed as the new policy.
    override suspend fun updatePolicy(change: AccountPolicyChange): AccountPolicy =
        parseAccountPolicy(JSONObject(request("PATCH", "/users/me/preferences", change.toJson())))

    override suspend fun getContacts(): List<AccountPerson> = people("/users/me/contacts")
    override suspend fun addContact(id: String) = mutation("PUT", "/users/me/contacts/${id.segment()}")
    override suspend fun removeContact(id: String) = mutation("DELETE", "/users/me/contacts/${id.segment()}")
    override suspend fun getBlocked(): List<AccountPerson> = people("/users/me/blocked")

    // Makes three requests in sequence: preferences, then chats, then the blocked list. A failure
    // in any of them throws, so no partial snapshot is returned.
    suspend fun getAlertSnapshot(): AccountAlertSnapshot {
        val policy = getPolicy()
        val chats = JSONArray(request("GET", "/chats")).run {
            (0 until length()).map { index ->
                getJSONObject(index).let {
                    // Null entries in otherUserIds are skipped before the ids are collected into a
                    // set, which also collapses duplicates.
                    val otherUserIds = it.getJSONArray("otherUserIds")
                    // The fourth argument is the inverse of notificationsEnabled, so a chat with
                    // notifications on yields false.
                    AccountAlertChat(
                        it.getString("id"),
                        it.getBoolean("isGroup"),
                        it.getBoolean("isArchived"),
                        !it.getBoolean("notificationsEnabled"),
                        (0 until otherUserIds.length()).filterNot(otherUserIds::isNull).map { position -> otherUserIds.getString(position) }.toSet(),
                    )
                }
            }
        }
        return AccountAlertSnapshot(policy, chats, getBlocked().map { it.id }.toSet())
    }

    // This endpoint confirms with a success field rather than ok, so mutation is told which key to
    // check.
    override suspend fun unblock(id: String) =
        mutation("DELETE", "/users/${id.segment()}/block", "success")

    override suspend fun searchPeople(query: String): List<AccountPerson> {
        // A leading @ is dropped after trimming. If fewer than two characters remain, e.g. " @a "
        // becomes a, an empty list is returned without any request.
        val normalized = query.trim().removePrefix("@")
        return if (normalized.length < 2) emptyList()
        else people("/users/search?q=${normalized.segment()}")
    }

    override suspend fun sessions(): List<AccountSession> = JSONArray(request("GET", "/users/me/sessions")).run {
        (0 until length()).map { index ->
            getJSONObject(index).let {
                // current is read with a cast, so it must be a JSON boolean, and lastSeenAt must
                // be a value getLong can read.
                AccountSession(it.getString("id"), it.getString("agent"), it["current"] as Boolean, it.getLong("lastSeenAt"))
            }
        }
    }

    override suspend fun revokeSession(id: String) = mutation("DELETE", "/users/me/sessions/${id.segment()}")
    override suspend fun revokeOtherSessions() = mutation("DELETE", "/users/me/sessions/others")
    // hasPassword must be a JSON boolean, and every group and member must carry id and name
    // strings, or parsing throws.
    override suspend fun deletion(): AccountDeletion = JSONObject(request("GET", "/users/me/deletion")).let { response ->
        val groups = response.getJSONArray("groups")
        AccountDeletion(
            hasPassword = response["hasPassword"] as Boolean,
            groups = groups.run {
                (0 until length()).map { index ->
                    getJSONObject(index).let { group ->
                        val members = group.getJSONArray("members")
                        DeletionGroup(
                            group.getString("id"),
                            group.getString("name"),
                            members.run {
                                (0 until length()).map { member -> getJSONObject(member).let { DeletionMember(it.getString("id"), it.getString("name")) } }
                            },
                        )
                    }
                }
            },
        )
    }

    // Runs under NonCancellable so that, once started, the request, the confirmation check and the
    // session report all finish even if the caller is cancelled.
    override suspend fun deleteAccount(credential: DeletionCredential, transfers: Map<String, String>) =
        withContext(NonCancellable) {
            val response = JSONObject(
                request(
                    "DELETE",
                    "/users/me",
                    JSONObject()
                        .put("confirmation", "DELETE")
                        .put("transfers", JSONObject(transfers))
                        .also {
                            // The credential decides which single proof field goes into the body
                            // alongside the fixed confirmation text and the transfers map.
                            when (credential) {
                                is DeletionCredential.Password -> it.put("password", credential.value)
                                is DeletionCredential.Google -> it.put("googleIdToken", credential.value)
                            }
                        },
                ),
            )
            // Both flags must be exactly boolean true. A missing flag or any other value throws
            // before the session is reported.
            check(response["ok"] == true && response["deleted"] == true) { "Unconfirmed deletion" }
            SessionInvalidation.report(token, true)
        }

    override suspend fun archive(chatId: String, archived: Boolean) {
        val response = JSONObject(
            request(
                "PUT",
                "/chats/${chatId.segment()}/preferences",
                JSONObject().put("isArchived", archived),
            ),
        )
        // The server must echo the same chat id and the requested archived state. Otherwise the
        // call throws, even after a 2xx response.
        check(response.getString("chatId") == chatId && response["isArchived"] == archived) { "Unconfirmed archive" }
    }

    override suspend fun files(type: AccountFileType, before: String?): AccountFilePage {
        // Only the present parts are joined. For example, a type with no wire name and before "a
        // b" give before=a%20b, and with neither part the URL gets no question mark.
        val query = listOfNotNull(
            type.wireName?.let { "type=$it" },
            before?.let { "before=${it.segment()}" },
        ).joinToString("&")
        val response = JSONObject(request("GET", "/users/me/files" + if (query.isEmpty()) "" else "?$query"))
        val items = response.getJSONArray("items")
        // A page with more than 50 items throws IllegalArgumentException.
        require(items.length() <= 50)
        // optString gives an empty string for a missing key, and a JSON null can come back as the
        // text null, so both count as absent. A missing name becomes empty and a missing type
        // becomes file. A mediaUrl starting with a single slash is prefixed with base minus a
        // trailing /api, so it resolves against the server root. The result is kept only if it is
        // absolute http or https, so a value starting with // becomes null.
        return AccountFilePage(
            items = (0 until items.length()).map { index ->
                items.getJSONObject(index).let { item ->
                    AccountFile(
                        id = item.getString("id"),
                        chatId = item.getString("chatId"),
                        name = item.optString("mediaName").takeUnless { it.isBlank() || it == "null" }.orEmpty(),
                        type = item.optString("mediaType").takeUnless { it.isBlank() || it == "null" } ?: "file",
                        createdAt = item.getString("createdAt"),
                        mediaUrl = item.optString("mediaUrl").takeUnless { it.isBlank() || it == "null" }
                            ?.let { path ->
                                (if (path.startsWith("/") && !path.startsWith("//")) base.removeSuffix("/api") + path else path)
                                    .takeIf { it.startsWith("https://") || it.startsWith("http://") }
                            },
                    )
                }
            },
            hasMore = response["hasMore"] as Boolean,
        )
    }

    // Throws IllegalStateException unless the response's key field is boolean true. A missing key
    // makes get throw JSONException instead.
    private suspend fun mutation(method: String, path: String, key: String = "ok") {
        val ok = JSONObject(request(method, path))
        check(ok[key] == true) { "Unconfirmed account mutation" }
    }

    // The display name comes from name when that key exists, and otherwise from displayName.
    private suspend fun people(path: String): List<AccountPerson> = JSONArray(request("GET", path)).run {
        (0 until length()).map { index ->
            getJSONObject(index).let {
                // Avatar values starting with / are resolved by java.net.URL against base, which
                // replaces base's whole path. So with a base ending /api, the value /a.png keeps
                // only /a.png after the host. Other values pass through unchanged.
                val avatarPath = it.optString("avatar").takeUnless { value -> value.isBlank() || value == "null" }
                AccountPerson(
                    it.getString("id"),
                    it.getString("username"),
                    it.getString(if (it.has("name")) "name" else "displayName"),
                    avatarPath?.let { value -> if (value.startsWith("/")) URL(URL(base), value).toString() else value },
                )
            }
        }
    }

    // Endpoints outside the AccountRemoteDataSource contract.
    suspend fun resolveEntityLink(url: String): JSONObject = request("GET", "/resolve?link=${url.segment()}").let(::JSONObject)
    // PUT on this path returns the link under link, while createCallLink reads url from a POST to
    // the same path.
    suspend fun personalCallLink(): String = request("PUT", "/me/call-link").let(::JSONObject).getString("link")
    // The response body is ignored, but a non-2xx status still throws from request.
    suspend fun revokeCallLink() { request("DELETE", "/me/call-link") }
    // A new personal link replaces the old one, which stops working.
    suspend fun createCallLink(): CallLink = CallLink(request("POST", "/me/call-link").let(::JSONObject).getString("url"))
    suspend fun openCallLink(token: String, callId: String): String =
        request("POST", "/call-links/direct/open", JSONObject().put("token", token).put("callId", callId))
            .let(::JSONObject).getString("id")

    // putOpt leaves recipientId out of the body when recipient is null.
    suspend fun groupCallLink(groupId: String, instance: String, recipient: String? = null): String =
        request("POST", "/groups/${groupId.segment()}/call-invites", JSONObject().put("callInstanceId", instance).putOpt("recipientId", recipient))
            .let(::JSONObject).getString("link")

    suspend fun callInvites(): JSONArray = request("GET", "/group-call-invites").let(::JSONObject).getJSONArray("items")
    suspend fun acceptCallInvite(token: String): JSONObject = request("POST", "/group-call-invites/accept", JSONObject().put("token", token)).let(::JSONObject)
    suspend fun dismissCallInvite(token: String) { request("POST", "/group-call-invites/dismiss", JSONObject().put("token", token)) }

    // Every other call funnels through here. The blank-token check runs before any connection is
    // opened, so a blank token fails with IllegalArgumentException and no network use.
    internal suspend fun request(method: String, path: String, body: JSONObject? = null): String =
        withContext(Dispatchers.IO) {
            require(token.isNotBlank())
            val connection = openConnection(URL("$base$path"))
            try {
                connection.requestMethod = method
                // Connect and read timeouts are 10 and 15 seconds.
                connection.connectTimeout = 10_000
                connection.readTimeout = 15_000
                // With redirects off, a 3xx status falls outside 200..299 and is thrown as an
                // error rather than followed.
                connection.instanceFollowRedirects = false
                connection.setRequestProperty("Accept", "application/json")
                connection.setRequestProperty("Authorization", "Bearer $token")
                if (body != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    // The body is written before the response code is read, which is the step that
                    // sends the request.
                    connection.outputStream.use { it.write(body.toString().toByteArray()) }
                }
                val code = connection.responseCodeTrackingServerTime()
                // A 401 is reported with the token and then still thrown below like any other
                // failure status.
                if (code == 401) SessionInvalidation.report(token)
                if (code !in 200..299) {
                    // The error text comes from the error field of a JSON error body, read from at
                    // most its first 8192 characters. A missing stream or unparsable JSON gives
                    // null, and a missing field gives an empty string.
                    val error = runCatching {
                        connection.errorStream?.let {
                            JSONObject(it.bufferedReader().use { reader -> reader.readText().take(8_192) }).optString("error")
                        }
                    }.getOrNull()
                    throw AccountRequestException(code, error)
                }
                connection.inputStream.bufferedReader().use { it.readText() }
            } finally {
                // The connection is disconnected on success and on every thrown exception.
                connection.disconnect()
            }
        }

    // URLEncoder writes spaces as + for forms, and replacing + with %20 suits paths and queries. A
    // literal + is already encoded as %2B, so "a b+c" becomes a%20b%2Bc.
    private fun String.segment(): String = URLEncoder.encode(this, "UTF-8").replace("+", "%20")
}

/**
 * A missing key throws JSONException from get. A present value that is not a boolean, including
 * JSON null, throws IllegalStateException naming the key.
 */
private fun JSONObject.parseAccountBoolean(key: String): Boolean = checkNotNull(get(key) as? Boolean) {
    "Invalid $key"
}

/**
 * Same rule for strings: numbers and booleans are not converted and fail the check.
 */
private fun JSONObject.parseAccountString(key: String): String = checkNotNull(get(key) as? String) {
    "Invalid $key"
}

/**
 * Every AccountToggle entry becomes a map key, so each wire name must be present as a boolean,
 * apart from the contact discovery case. All four quiet-hours fields and both audience fields are
 * required strings.
 */
fun parseAccountPolicy(json: JSONObject): AccountPolicy = with(json) {
    AccountPolicy(
        AccountToggle.entries.associateWith { toggle ->
            // Older servers may omit the contact discovery flag; treat it as disabled.
            if (toggle == AccountToggle.ContactDiscovery && !has(toggle.wireName)) false else parseAccountBoolean(toggle.wireName)
        },
        QuietHours(parseAccountBoolean("quietEnabled"), parseAccountString("quietFrom"), parseAccountString("quietUntil"), parseAccountString("timeZone")),
        AccountAudience.fromWire(parseAccountString("writers")),
        AccountAudience.fromWire(parseAccountString("invites"))
    )
}

/**
 * Each change becomes a partial body with only its own fields, matching the PATCH in updatePolicy.
 * Quiet hours always send all four fields together.
 */
fun AccountPolicyChange.toJson(): JSONObject = when (this) {
    is AccountPolicyChange.Toggle -> JSONObject().put(toggle.wireName, enabled)
    is AccountPolicyChange.Audience -> JSONObject().put(field.wireName, value.wireName)
    is AccountPolicyChange.Quiet -> JSONObject()
        .put("quietEnabled", hours.enabled)
        .put("quietFrom", hours.from)
        .put("quietUntil", hours.until)
        .put("timeZone", hours.timeZone)
}
