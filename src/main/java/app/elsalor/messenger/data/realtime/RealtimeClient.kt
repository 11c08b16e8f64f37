/*
 * Keeps one WebSocket-only Socket.IO connection and turns named server events into RealtimeEvent
 * values through a table of JSON parsers. Handlers registered in init feed the shared events flow,
 * while the state flow tracks connecting, reconnecting and disconnecting. The connection opens as
 * soon as the client is constructed. emitWithAck bridges Socket.IO acknowledgement callbacks into
 * suspending calls through a set of pending continuations, which disconnects and release fail.
 * Top-level helpers parse messages, polls, stickers, locations and group-call presence. They
 * resolve relative media paths against the HTTP origin that normalizeUrl derives from the socket
 * URL.
 */
package app.elsalor.messenger.data.realtime

import app.elsalor.messenger.core.common.model.CallType
import app.elsalor.messenger.core.common.model.GroupCallPreviewParticipant
import app.elsalor.messenger.core.common.model.LocationData
import app.elsalor.messenger.core.common.model.MessageContentType
import app.elsalor.messenger.core.common.model.Poll
import app.elsalor.messenger.core.common.model.PollOption
import app.elsalor.messenger.core.common.model.StickerMessagePayload
import app.elsalor.messenger.core.common.model.isRoundVideoFileName
import app.elsalor.messenger.core.common.model.isRoundVideoMediaType
import app.elsalor.messenger.core.common.model.parseChatFolders
import app.elsalor.messenger.core.common.session.SessionInvalidation
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import io.socket.engineio.client.transports.WebSocket
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONArray
import org.json.JSONObject

/**
 * One Socket.IO connection for one session. The token goes in the CONNECT auth payload and as a
 * Bearer header; each server event is mapped to a [RealtimeEvent] on [events]. Every (re)connect
 * publishes [RealtimeEvent.Connected] and sends the legacy register and pending-call events.
 */
class RealtimeClient(
    private val baseUrl: String,
    private val token: String,
    private val userId: String,
) {
    /**
     * There is no replay, so events emitted while nothing collects are lost. tryEmit never
     * suspends; it reports failure instead of waiting when the 64-slot buffer is full for a slow
     * collector.
     */
    private val _events = MutableSharedFlow<RealtimeEvent>(extraBufferCapacity = 64)
    val events: SharedFlow<RealtimeEvent> = _events.asSharedFlow()
    /**
     * Starts Disconnected; the connect call at the end of init moves it to Connecting before any
     * handler can run.
     */
    private val _connectionState = MutableStateFlow(ConnectionState.Disconnected)
    val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()

    /**
     * Set once by release and never cleared; connect, emit, emitWithAck and the disconnect and
     * connect-error handlers all check it.
     */
    @Volatile private var released = false
    /**
     * Chooses between Connecting and Reconnecting in connect, so only attempts before the first
     * successful connect read as Connecting.
     */
    @Volatile private var everConnected = false
    /**
     * Acknowledgements and disconnects can arrive on a different thread from the caller adding a
     * continuation, hence the concurrent set. Removing a continuation is the claim to resume it,
     * so each one is resumed at most once.
     */
    private val pendingAcks: MutableSet<CancellableContinuation<JSONObject>> = ConcurrentHashMap.newKeySet()

    private val socket: Socket = run {
        val origin = URI(normalizeUrl(baseUrl))
        // The token is sent both in the CONNECT auth payload and as a header on the WebSocket
        // handshake.
        val options = IO.Options.builder()
            .setPath(origin.path.orEmpty().trimEnd('/') + "/socket.io")
            .setTransports(arrayOf(WebSocket.NAME))
            .setAuth(mapOf("token" to token))
            .setExtraHeaders(mapOf("Authorization" to listOf("Bearer $token")))
            .build()
        // The URI keeps only scheme and authority, so the base path reaches the server only
        // through setPath above.
        IO.socket(URI(origin.scheme, origin.authority, null, null, null), options)
    }

    init {
        // Runs on every connect, including reconnects, so the register and pending-call requests
        // are sent again each time before Connected is published.
        socket.on(Socket.EVENT_CONNECT) {
            everConnected = true
            _connectionState.value = ConnectionState.Connected
            socket.emit(LEGACY_REGISTER_EVENT, JSONObject().put("userId", userId))
            socket.emit(PENDING_CALL_EVENT, JSONObject())
            _events.tryEmit(RealtimeEvent.Connected)
        }
        // Failing the acks here gives emitWithAck callers an exception rather than leaving them
        // waiting on a connection that has closed.
        socket.on(Socket.EVENT_DISCONNECT) { args ->
            _connectionState.value = if (released) ConnectionState.Disconnected else ConnectionState.Reconnecting
            failPendingAcks()
            // Socket.IO does not retry a disconnect made by the server (a revoked session); connecting again
            // either restores the connection or has the token refused.
            if (args.firstOrNull() == "io server disconnect") connect()
        }
        // Errors during the first attempt keep the state Connecting rather than Reconnecting, as
        // long as Socket.IO is still retrying.
        socket.on(Socket.EVENT_CONNECT_ERROR) { args ->
            // A refused token is a revoked or expired session, reported as the REST clients report a 401.
            if ((args.firstOrNull() as? JSONObject)?.optString("message") == "unauthorized") SessionInvalidation.report(token)
            // Socket.IO retries transport failures by itself; a refused token leaves it disconnected.
            if (!socket.isActive || released) { _connectionState.value = ConnectionState.Disconnected; failPendingAcks() }
            else if (_connectionState.value != ConnectionState.Connecting) _connectionState.value = ConnectionState.Reconnecting
        }
        // A non-object first argument becomes an empty object. Parsers that need fields then throw
        // and the event is dropped, while field-free events such as presence:refresh still
        // publish.
        for ((name, parse) in eventParsers()) {
            socket.on(name) { args ->
                val payload = args.firstOrNull() as? JSONObject ?: JSONObject()
                // A payload missing a required field is dropped rather than published half-filled.
                runCatching { parse(payload) }.onSuccess { _events.tryEmit(it) }
            }
        }
        // Every handler is registered before this call, so the first CONNECT cannot be missed.
        connect()
    }

    /** Opens the connection unless it is open, opening or released; safe to call on every network change. */
    fun connect() {
        // Returns only when released or already connected; otherwise the state is set before
        // socket.connect so observers see the attempt.
        if (released || socket.connected()) return
        // Example: a first call gives Connecting; a call after any earlier successful connect
        // gives Reconnecting.
        _connectionState.value = if (everConnected) ConnectionState.Reconnecting else ConnectionState.Connecting
        socket.connect()
    }

    /** Closes the connection for good; later [connect] calls do nothing. */
    fun release() {
        // Set before anything else so concurrent connect, emit and emitWithAck calls stop as early
        // as possible.
        released = true
        // Removing every listener means the EVENT_DISCONNECT handler does not run for the
        // disconnect below. The state and pending acks are therefore settled here directly.
        socket.off()
        socket.disconnect()
        _connectionState.value = ConnectionState.Disconnected
        failPendingAcks()
    }

    private fun failPendingAcks() {
        // Iterates over a copy so the set can change during the loop. Only a continuation this
        // loop manages to remove is resumed, so an Ack that removed it first wins and no
        // continuation is resumed twice.
        for (continuation in pendingAcks.toList()) {
            if (pendingAcks.remove(continuation)) {
                continuation.resumeWithException(IllegalStateException("Realtime connection closed before acknowledgement"))
            }
        }
    }

    /**
     * Fire-and-forget: after release the payload is dropped silently, with no error.
     */
    fun emit(event: String, payload: JSONObject) {
        if (released) return
        socket.emit(event, payload)
    }

    /**
     * Sends [event] and suspends until the server acknowledges it; a non-object ack reads as `{}`.
     * It fails if the connection closes or the client is released before the acknowledgement.
     */
    suspend fun emitWithAck(event: String, payload: JSONObject): JSONObject {
        // Fails at once with IllegalStateException instead of suspending.
        check(!released) { "Realtime client released" }
        return suspendCancellableCoroutine { continuation ->
            pendingAcks.add(continuation)
            // Keeps cancelled callers out of the set, so later failures or acks do not touch them.
            continuation.invokeOnCancellation { pendingAcks.remove(continuation) }
            // release may run between the check above and the add. Re-checking after the add makes
            // failPendingAcks resume this continuation with the closed-connection exception.
            if (released) {
                failPendingAcks()
                return@suspendCancellableCoroutine
            }
            // The ack resumes only if it still removes the continuation. An ack arriving after a
            // disconnect has already failed the call, or after cancellation, is ignored.
            socket.emit(event, arrayOf<Any>(payload), Ack { args ->
                if (pendingAcks.remove(continuation)) continuation.resume(args.firstOrNull() as? JSONObject ?: JSONObject())
            })
        }
    }

    /**
     * The reply goes through the same parser as the group-call:presence event. A reply without a
     * participants array makes this call throw a JSONException.
     */
    suspend fun getGroupCallPresence(chatId: String): RealtimeEvent.GroupCallPresence =
        parseGroupCallPresence(emitWithAck("group-call:presence:get", JSONObject().put("groupId", chatId)), baseUrl)

    /**
     * getString throws on a missing field, which drops the event in the handler. Fields read with
     * opt defaults or optNonBlankString never drop it. Example: chat:updated without isArchived
     * publishes isArchived = null, because isNull is true for absent keys.
     */
    private fun eventParsers(): Map<String, (JSONObject) -> RealtimeEvent> = mapOf(
        "message:new" to { p -> RealtimeEvent.MessageNew(p.getString("chatId"), parseRealtimeIncomingMessage(p, baseUrl)) },
        "message:edited" to { p ->
            RealtimeEvent.MessageEdited(p.getString("chatId"), p.getString("messageId"), p.optString("text", ""), p.optNonBlankString("iv"))
        },
        "message:deleted" to { p -> RealtimeEvent.MessageDeleted(p.getString("chatId"), p.getString("messageId")) },
        "messages:read" to { p -> RealtimeEvent.MessagesRead(p.getString("chatId"), p.optJSONArray("messageIds").toStrings()) },
        "reaction:updated" to { p ->
            RealtimeEvent.ReactionUpdated(p.getString("chatId"), p.getString("messageId"), p.optJSONArray("reactions").toReactions())
        },
        "poll:updated" to { p -> RealtimeEvent.PollUpdated(p.getString("chatId"), p.getString("messageId"), p.getJSONObject("poll").toPoll()) },
        "message:expired" to { p -> RealtimeEvent.MessageExpired(p.getString("chatId"), p.getString("messageId")) },
        "chat:created" to { p -> RealtimeEvent.ChatCreated(p.getString("chatId")) },
        "chat:updated" to { p ->
            RealtimeEvent.ChatUpdated(p.getString("chatId"), if (p.isNull("isArchived")) null else p.getBoolean("isArchived"))
        },
        "chat:disappearing:updated" to { p ->
            RealtimeEvent.ChatDisappearingUpdated(p.getString("chatId"), if (p.isNull("ttlSeconds")) null else p.getInt("ttlSeconds"))
        },
        "channel:post-comments:updated" to ::parseChannelPostCommentsUpdated,
        "typing:start" to { p -> RealtimeEvent.TypingStart(p.getString("chatId"), p.getString("userId"), p.optString("userName", "")) },
        "typing:stop" to { p -> RealtimeEvent.TypingStop(p.getString("chatId"), p.getString("userId")) },
        "user:online" to { p -> RealtimeEvent.UserOnline(p.getString("userId")) },
        "user:offline" to { p -> RealtimeEvent.UserOffline(p.getString("userId")) },
        "presence:refresh" to { _ -> RealtimeEvent.PresenceRefresh },
        "privacy:updated" to { p -> RealtimeEvent.PrivacyUpdated(p.getString("userId")) },
        "folders:updated" to { p -> RealtimeEvent.FoldersUpdated(p.parseChatFolders()) },
        "kv:updated" to { p ->
            RealtimeEvent.KvUpdated(
                namespace = p.getString("namespace"),
                key = p.getString("key"),
                value = p.optJSONObject("value"),
                updatedAt = p.optNonBlankString("updatedAt"),
                deleted = p.optBoolean("deleted", false),
            )
        },
        "scheduled:updated" to { p -> RealtimeEvent.ScheduledUpdated(p.getString("chatId")) },
        "scheduled:sent" to { p -> RealtimeEvent.ScheduledSent(p.getString("chatId"), p.getString("messageId")) },
        "scheduled:failed" to { p -> RealtimeEvent.ScheduledFailed(p.getString("chatId"), p.optNonBlankString("reason")) },
        "wallpapers:updated" to { _ -> RealtimeEvent.WallpapersUpdated },
        "account:preferences:updated" to { _ -> RealtimeEvent.AccountPreferencesUpdated },
        "contacts:updated" to { _ -> RealtimeEvent.ContactsUpdated },
        "blocked-users:updated" to { _ -> RealtimeEvent.BlockedUsersUpdated },
        "call-history:updated" to { _ -> RealtimeEvent.CallHistoryUpdated },
        "call:incoming" to { p ->
            RealtimeEvent.CallIncoming(
                callId = p.getString("callId"),
                from = p.getString("from"),
                fromName = p.optString("fromName", ""),
                fromAvatar = resolveRealtimeMediaUrl(p.optNonBlankString("fromAvatar"), baseUrl),
                callType = p.optNonBlankString("callType") ?: "audio",
                roomName = p.optString("roomName", ""),
            )
        },
        "call:answered" to { p -> RealtimeEvent.CallAnswered(p.getString("callId"), p.getString("from")) },
        "call:rejected" to { p -> RealtimeEvent.CallRejected(p.optNonBlankString("callId"), p.optNonBlankString("from")) },
        "call:ended" to { p -> RealtimeEvent.CallEnded(p.optNonBlankString("callId"), p.optString("from", ""), p.optNonBlankString("reason")) },
        "call:error" to { p -> RealtimeEvent.CallError(p.optString("message", ""), p.optNonBlankString("callId")) },
        "call:session" to { p ->
            RealtimeEvent.CallSession(
                callId = p.optNonBlankString("callId"),
                remoteUserId = p.optNonBlankString("remoteUserId"),
                remoteUserName = p.optNonBlankString("remoteUserName"),
                remoteUserAvatar = resolveRealtimeMediaUrl(p.optNonBlankString("remoteUserAvatar"), baseUrl),
                callType = p.optNonBlankString("callType"),
                participantRole = p.optNonBlankString("participantRole"),
                phase = p.optNonBlankString("phase"),
                roomName = p.optNonBlankString("roomName"),
                startedAtMs = if (p.isNull("startedAtMs")) null else p.getLong("startedAtMs"),
            )
        },
        "group-call:started" to { p ->
            RealtimeEvent.GroupCallStarted(
                roomId = p.getString("roomId"),
                chatId = p.optNonBlankString("chatId") ?: p.getString("roomId"),
                initiatorId = p.optString("initiatorId", ""),
                callType = p.optString("callType", "").toCallType(),
            )
        },
        "group-call:participant-joined" to { p ->
            RealtimeEvent.GroupCallParticipantJoined(
                roomId = p.getString("roomId"),
                userId = p.getString("userId"),
                username = p.optString("username", ""),
                displayName = p.optNonBlankString("displayName") ?: p.optString("username", ""),
                avatarUrl = resolveRealtimeMediaUrl(p.optNonBlankString("avatarUrl"), baseUrl),
                isExistingParticipant = p.optBoolean("isExistingParticipant", false),
            )
        },
        "group-call:participant-left" to { p -> RealtimeEvent.GroupCallParticipantLeft(p.getString("roomId"), p.getString("userId")) },
        "group-call:ended" to { p -> RealtimeEvent.GroupCallEnded(p.getString("roomId"), p.optString("reason", "")) },
        "group-call:presence" to { p -> parseGroupCallPresence(p, baseUrl) },
    )

    companion object {
        // Both events are emitted on every connect.
        private const val LEGACY_REGISTER_EVENT = "register"
        private const val PENDING_CALL_EVENT = "call:pending:get"

        /**
         * Turns the socket URL into the HTTP origin it is served from: ws becomes http, wss becomes
         * https, and a trailing "/socket.io" and slashes are dropped.
         */
        fun normalizeUrl(url: String): String {
            val trimmed = url.trim()
            val http = when {
                trimmed.startsWith("wss://", ignoreCase = true) -> "https://" + trimmed.substring(6)
                trimmed.startsWith("ws://", ignoreCase = true) -> "http://" + trimmed.substring(5)
                else -> trimmed
            }
            return http.trimEnd('/').removeSuffix("/socket.io").trimEnd('/')
        }
    }
}

/**
 * A null array gives an empty list; each element is trimmed and empty ones are dropped.
 */
private fun JSONArray?.toStrings(): List<String> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { optString(it).trim().takeIf(String::isNotEmpty) }

/**
 * Non-object entries and reactions with an empty emoji are skipped; a missing count reads as 0.
 */
private fun JSONArray?.toReactions(): List<RealtimeReaction> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { index ->
        val obj = optJSONObject(index) ?: return@mapNotNull null
        RealtimeReaction(obj.optString("emoji", ""), obj.optInt("count", 0), obj.optJSONArray("userIds").toStrings())
            .takeIf { it.emoji.isNotEmpty() }
    }

/**
 * getString makes id and senderId required, so a payload without either throws and the message:new
 * event is dropped. Most other fields are tried under several key names in a fixed order.
 */
internal fun parseRealtimeIncomingMessage(payload: JSONObject, socketBaseUrl: String): RealtimeIncomingMessage {
    val attachment = payload.optJSONObject("attachment")
    val iv = payload.optNonBlankString("iv")
    val text = payload.optNonBlankString("text")
    // Order of precedence: top-level mediaType, then attachment.mimeType, then mimeType, then
    // attachmentMimeType; the first non-blank value wins.
    val mediaType = payload.optNonBlankString("mediaType")
        ?: attachment?.let { it.optNonBlankString("mimeType") }
        ?: payload.optNonBlankString("mimeType")
        ?: payload.optNonBlankString("attachmentMimeType")
    // Same order of precedence for the name: mediaName, attachment.fileName, fileName,
    // attachmentFileName.
    val mediaName = payload.optNonBlankString("mediaName")
        ?: attachment?.let { it.optNonBlankString("fileName") }
        ?: payload.optNonBlankString("fileName")
        ?: payload.optNonBlankString("attachmentFileName")

    // Example: text "abc" with iv "xyz" and no encryptedText gives both text and encryptedText
    // "abc". Without an iv, encryptedText stays null.
    return RealtimeIncomingMessage(
        id = payload.getString("id"),
        clientRequestId = payload.optNonBlankString("clientRequestId"),
        senderId = payload.getString("senderId"),
        senderName = payload.optString("senderName", ""),
        text = text,
        encryptedText = payload.optNonBlankString("encryptedText") ?: if (text != null && iv != null) text else null,
        iv = iv,
        createdAt = payload.optNonBlankString("createdAt")
            ?: payload.optNonBlankString("time")
            ?: "",
        isMine = payload.optBoolean("isMine", false),
        read = payload.optBoolean("read", false),
        isEdited = payload.optBoolean("isEdited", false),
        mediaUrl = resolveRealtimeMediaUrl(
            value = payload.optNonBlankString("mediaUrl")
                ?: attachment?.let { it.optNonBlankString("url") }
                ?: payload.optNonBlankString("attachmentUrl"),
            socketBaseUrl = socketBaseUrl
        ),
        mediaType = mediaType,
        mediaName = mediaName,
        reactions = payload.optJSONArray("reactions")?.let { array ->
             buildList {
                 // Unlike toReactions, the user ids here are kept as given, without trimming or
                 // dropping empty strings.
                 for (i in 0 until array.length()) {
                     val obj = array.optJSONObject(i) ?: continue
                     val emoji = obj.optString("emoji", "")
                     val count = obj.optInt("count", 0)
                     val userIdsArray = obj.optJSONArray("userIds")
                     val userIds = buildList {
                         if (userIdsArray != null) {
                             for (j in 0 until userIdsArray.length()) {
                                 add(userIdsArray.optString(j))
                             }
                         }
                     }
                     // Reactions with an empty emoji are skipped, as in toReactions.
                     if (emoji.isNotEmpty()) {
                         add(RealtimeReaction(emoji, count, userIds))
                     }
                 }
             }
        } ?: emptyList(),
        replyToMessageId = payload.optNonBlankString("replyToMessageId")
            ?: payload.optNonBlankString("reply_to_message_id"),
        isPinned = payload.optBoolean("isPinned", false),
        commentCount = payload.optInt("commentCount", 0),
        contentType = MessageContentType.fromWireValue(payload.optNonBlankString("contentType")),
        sticker = payload.optJSONObject("sticker")?.toStickerMessagePayload(socketBaseUrl),
        poll = payload.optJSONObject("poll")?.toPoll(),
        location = payload.optJSONObject("location")?.toLocation(),
        isRoundVideo = payload.optBoolean("isRoundVideo", false) ||
            attachment?.optBoolean("isRoundVideo", false) == true ||
            isRoundVideoMediaType(mediaType) ||
            isRoundVideoFileName(mediaName),
        expiresAt = payload.optNonBlankString("expiresAt")
    )
}

/**
 * A missing commentCount reads as 0; chatId and postMessageId are required.
 */
internal fun parseChannelPostCommentsUpdated(payload: JSONObject): RealtimeEvent.ChannelPostCommentsUpdated =
    RealtimeEvent.ChannelPostCommentsUpdated(
        chatId = payload.getString("chatId"),
        postMessageId = payload.getString("postMessageId"),
        commentCount = payload.optInt("commentCount", 0)
    )

/**
 * A missing lat or lng reads as 0.0, and a missing updatedAt reads as an empty string.
 */
private fun JSONObject.toLocation(): LocationData {
    return LocationData(
        lat = optDouble("lat", 0.0),
        lng = optDouble("lng", 0.0),
        label = optNonBlankString("label"),
        isLive = optBoolean("isLive", false),
        liveExpiresAt = optNonBlankString("liveExpiresAt"),
        updatedAt = optNonBlankString("updatedAt") ?: ""
    )
}

/**
 * Option id and text fall back to empty strings, and non-object options are skipped. Counts
 * default to 0 and flags to false.
 */
private fun JSONObject.toPoll(): Poll {
    val optionsArr = optJSONArray("options")
    val options = mutableListOf<PollOption>()
    if (optionsArr != null) {
        for (i in 0 until optionsArr.length()) {
            val opt = optionsArr.optJSONObject(i) ?: continue
            val userIdsArr = opt.optJSONArray("userIds")
            val userIds = mutableListOf<String>()
            if (userIdsArr != null) {
                for (j in 0 until userIdsArr.length()) {
                    // Voter ids are trimmed, and empty ones are dropped.
                    val uid = userIdsArr.optString(j).trim().takeIf { it.isNotEmpty() } ?: continue
                    userIds.add(uid)
                }
            }
            options.add(
                PollOption(
                    id = opt.optString("id"),
                    text = opt.optString("text"),
                    voteCount = opt.optInt("voteCount", 0),
                    userIds = userIds
                )
            )
        }
    }
    // The same trimming and dropping applies to the ids in myVotes.
    val myVotesArr = optJSONArray("myVotes")
    val myVotes = mutableListOf<String>()
    if (myVotesArr != null) {
        for (i in 0 until myVotesArr.length()) {
            val vid = myVotesArr.optString(i).trim().takeIf { it.isNotEmpty() } ?: continue
            myVotes.add(vid)
        }
    }
    return Poll(
        id = optString("id"),
        question = optString("question"),
        options = options,
        totalVoters = optInt("totalVoters", 0),
        myVotes = myVotes,
        allowsMultiple = optBoolean("allowsMultiple", false),
        isAnonymous = optBoolean("isAnonymous", false),
        isClosed = optBoolean("isClosed", false)
    )
}

/**
 * Returns null unless both a sticker id (stickerId or id) and a pack id (packId or stickerPackId)
 * are present. The message then carries no sticker.
 */
private fun JSONObject.toStickerMessagePayload(socketBaseUrl: String): StickerMessagePayload? {
    val stickerId = optNonBlankString("stickerId") ?: optNonBlankString("id") ?: return null
    val packId = optNonBlankString("packId") ?: optNonBlankString("stickerPackId") ?: return null
    return StickerMessagePayload(
        stickerId = stickerId,
        packId = packId,
        format = optNonBlankString("format").orEmpty(),
        width = optInt("width", 256),
        height = optInt("height", 256),
        previewUrl = resolveRealtimeMediaUrl(optNonBlankString("previewUrl"), socketBaseUrl),
        assetUrl = resolveRealtimeMediaUrl(optNonBlankString("assetUrl"), socketBaseUrl),
        emoji = optNonBlankString("emoji"),
        tags = optJSONArray("tags")?.let { arr ->
            buildList {
                for (i in 0 until arr.length()) {
                    arr.optString(i).trim().takeIf { item -> item.isNotEmpty() }?.let { tag -> add(tag) }
                }
            }
        } ?: emptyList()
    )
}
internal fun resolveRealtimeMediaUrl(value: String?, socketBaseUrl: String): String? {
    val normalizedUrl = value?.trim()?.takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) } ?: return null
    // The prefix check is case-sensitive, so an uppercase scheme is treated as a relative path.
    if (normalizedUrl.startsWith("http://") || normalizedUrl.startsWith("https://")) {
        return normalizedUrl
    }

    val base = RealtimeClient.normalizeUrl(socketBaseUrl).trim().trimEnd('/')
    val path = if (normalizedUrl.startsWith('/')) normalizedUrl else "/$normalizedUrl"
    return base + path
}

/**
 * Returns null for an absent key, JSON null, blank text or the text "null" in any case; other
 * values come back trimmed.
 */
internal fun JSONObject.optNonBlankString(name: String): String? {
    if (!has(name) || isNull(name)) return null
    return optString(name)
        .trim()
        .takeIf { value -> value.isNotEmpty() && !value.equals("null", ignoreCase = true) }
}

/**
 * Any value other than "video" in any case, including an empty string, gives Audio.
 */
private fun String.toCallType(): CallType {
    return if (equals("video", ignoreCase = true)) CallType.Video else CallType.Audio
}

/**
 * The group id comes from groupId, else from the required chatId; a blank chatId fails require
 * with IllegalArgumentException. The participants array is required.
 */
internal fun parseGroupCallPresence(json: JSONObject, socketBaseUrl: String): RealtimeEvent.GroupCallPresence {
    val groupId = json.optNonBlankString("groupId") ?: json.getString("chatId")
    require(groupId.isNotBlank())
    val participantsArray = json.getJSONArray("participants")
    return RealtimeEvent.GroupCallPresence(
        chatId = groupId,
        participants = buildList {
            for (index in 0 until participantsArray.length()) {
                // Entries that are not objects, or that lack a userId, are skipped. The name falls
                // back from name to displayName and then to the user id.
                val participant = participantsArray.optJSONObject(index) ?: continue
                val userId = participant.optNonBlankString("userId") ?: continue
                val name = participant.optNonBlankString("name") ?: participant.optNonBlankString("displayName") ?: userId
                add(
                    GroupCallPreviewParticipant(
                        userId = userId,
                        name = name,
                        avatarUrl = resolveRealtimeMediaUrl(
                            value = participant.optNonBlankString("avatar"),
                            socketBaseUrl = socketBaseUrl
                        )
                    )
                )
            }
        }.distinctBy { it.userId }
    )
}
