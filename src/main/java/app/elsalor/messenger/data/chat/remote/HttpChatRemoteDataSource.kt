/*
 * Converts between the chat server's JSON and the app's chat, group, channel and message models.
 * Outgoing request bodies are built as JSONObject values from plain arguments. Incoming objects
 * are read by extension parsers that accept several alternative key names and fall back to
 * defaults instead of throwing. Every text field goes through optNonBlankString, every timestamp
 * that becomes an Instant goes through parseInstantOrEpoch, and every media or avatar path goes
 * through resolveApiMediaUrl. Those helpers settle how blank, null and relative values are handled
 * in all parsers.
 */
package app.elsalor.messenger.data.chat.remote

import app.elsalor.messenger.core.common.model.ChannelComment
import app.elsalor.messenger.core.common.model.ChannelCommentBan
import app.elsalor.messenger.core.common.model.ChannelCommentMutationResult
import app.elsalor.messenger.core.common.model.ChannelCommentSettings
import app.elsalor.messenger.core.common.model.ChannelCommentsResult
import app.elsalor.messenger.core.common.model.ChannelPreview
import app.elsalor.messenger.core.common.model.ChannelStats
import app.elsalor.messenger.core.common.model.ChatAdminAction
import app.elsalor.messenger.core.common.model.ChatAdminActionType
import app.elsalor.messenger.core.common.model.ChatAdminActionUser
import app.elsalor.messenger.core.common.model.ChatServiceEvent
import app.elsalor.messenger.core.common.model.GroupInviteLink
import app.elsalor.messenger.core.common.model.GroupBlockedMember
import app.elsalor.messenger.core.common.model.GroupMember
import app.elsalor.messenger.core.common.model.GroupPermissions
import app.elsalor.messenger.core.common.model.LocationData
import app.elsalor.messenger.core.common.model.MemberRole
import app.elsalor.messenger.core.common.model.isRoundVideoFileName
import app.elsalor.messenger.core.common.model.isRoundVideoMediaType
import app.elsalor.messenger.core.common.model.MessageContentType
import app.elsalor.messenger.core.common.model.Poll
import app.elsalor.messenger.core.common.model.PollOption
import app.elsalor.messenger.core.common.model.PublicChatSearchResult
import app.elsalor.messenger.core.common.model.Reaction
import app.elsalor.messenger.core.common.model.StickerMessagePayload
import app.elsalor.messenger.core.common.time.responseCodeTrackingServerTime
import app.elsalor.messenger.data.chat.model.RemoteChatMessage
import app.elsalor.messenger.data.chat.model.RemoteScheduledMessage

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Instant
import java.time.OffsetDateTime
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Builds the body for sending a media message whose file has already been uploaded and is
 * referenced by mediaUrl. The optional fields are added only when they carry a value, so a plain
 * attachment without caption, reply, round-video flag or iv sends just the four required keys.
 */
fun buildSendAttachmentRequest(
    text: String?,
    mediaUrl: String,
    mediaType: String,
    mediaName: String,
    clientRequestId: String,
    replyToMessageId: String? = null,
    isRoundVideo: Boolean = false,
    iv: String? = null
): JSONObject {
    return JSONObject()
        .put("clientRequestId", clientRequestId)
        .apply {
            // The iv key is added whenever it is non-null, even if it is blank, unlike the reply
            // id and name below.
            if (iv != null) put("iv", iv)
        }
        .put("contentType", "media")
        .put("mediaUrl", mediaUrl)
        .put("mediaType", mediaType)
        .apply {
            if (isRoundVideo) put("isRoundVideo", true)
            // A blank mediaName is left out entirely rather than sent as an empty string.
            if (mediaName.isNotBlank()) put("mediaName", mediaName)
            // The caption is trimmed before it is checked, so "  hi " is sent as "hi" and a
            // whitespace-only caption adds no text key.
            text?.trim()?.takeIf { it.isNotEmpty() }?.let { put("text", it) }
            // A blank reply id counts as no reply and the key is left out.
            replyToMessageId?.takeIf { it.isNotBlank() }?.let { put("replyToMessageId", it) }
        }
}

/**
 * Builds a partial preferences update in which each null argument simply leaves its key out of the
 * body. A call with both arguments null therefore produces an empty object.
 */
@Throws(JSONException::class)
fun buildChatPreferencesRequest(
    isPinned: Boolean?,
    isMuted: Boolean?
): JSONObject {
    return JSONObject().apply {
        isPinned?.let { put("isPinned", it) }
        // The wire field is the inverse of the argument, so isMuted = true is sent as
        // notificationsEnabled = false.
        isMuted?.let { put("notificationsEnabled", !it) }
    }
}

/**
 * Maps one member object, trying an alternative key name for almost every field. For example, when
 * the display name is missing, name is tried and then username.
 */
private fun JSONObject.toGroupMember(apiBaseUrl: String): GroupMember {
    // The role is worked out first because it feeds both isAdmin and role. Boolean flags are
    // accepted under two spellings each.
    val role = parseMemberRole(
        role = optNonBlankString("role"),
        isOwner = optBoolean("isOwner", false) || optBoolean("owner", false),
        isAdmin = optBoolean("isAdmin", false) || optBoolean("admin", false)
    )

    // A missing id becomes an empty string, and a missing join time becomes the Unix epoch
    // (through parseInstantOrEpoch) instead of failing.
    return GroupMember(
        id = optNonBlankString("id") ?: optNonBlankString("userId") ?: "",
        username = optNonBlankString("username") ?: "",
        displayName = optNonBlankString("displayName")
            ?: optNonBlankString("name")
            ?: optNonBlankString("username")
            ?: "",
        avatarUrl = resolveApiMediaUrl(
            optNonBlankString("avatarUrl") ?: optNonBlankString("avatar"),
            apiBaseUrl
        ),
        isAdmin = role.hasAdminRights,
        joinedAt = parseInstantOrEpoch(
            optNonBlankString("joinedAt")
                ?: optNonBlankString("createdAt")
                ?: optNonBlankString("memberSince")
        ),
        role = role,
        isOnline = optBoolean("isOnline", false) || optBoolean("online", false),
        lastSeenAtIso = optNonBlankString("lastSeenAt")
            ?: optNonBlankString("lastSeenAtIso")
            ?: optNonBlankString("lastActiveAt"),
        mutedUntil = optNonBlankString("mutedUntil")
            ?.let(::parseInstantOrEpoch)
            ?.takeIf { it != Instant.EPOCH }
    )
}

/**
 * Reads the permission bitmap from either of two key names. When both are absent it uses the
 * bitmap of a default GroupPermissions, so a missing field keeps the default permissions and not
 * zero.
 */
private fun JSONObject.toGroupPermissions(): GroupPermissions {
    val bitmap = optInt("permissionsBitmap", optInt("bitmap", GroupPermissions().bitmap))
    // Slow mode falls back from slowModeSeconds to slowMode and then to 0.
    val slowModeSeconds = optInt("slowModeSeconds", optInt("slowMode", 0))
    return GroupPermissions.fromBitmap(bitmap, slowModeSeconds)
}

private fun JSONObject.toChatAdminAction(apiBaseUrl: String): ChatAdminAction {
    // The actor is always present in the result, as an all-empty user when the object has none.
    // The target stays null when absent. An unreadable createdAt becomes the epoch.
    return ChatAdminAction(
        id = optNonBlankString("id").orEmpty(),
        chatId = optNonBlankString("chatId").orEmpty(),
        actionType = ChatAdminActionType.fromWireValue(optNonBlankString("actionType").orEmpty()),
        actor = optJSONObject("actor")
            ?.toChatAdminActionUser(apiBaseUrl)
            ?: ChatAdminActionUser("", "", "", null),
        target = optJSONObject("target")?.toChatAdminActionUser(apiBaseUrl),
        oldValue = optNonBlankString("oldValue"),
        newValue = optNonBlankString("newValue"),
        metadata = optJSONObject("metadata")?.toStringMap().orEmpty(),
        createdAt = parseInstantOrEpoch(optNonBlankString("createdAt"))
    )
}

/**
 * Uses the same fallback chain as group members: displayName, then name, then username, then an
 * empty string, with the avatar resolved against the API base.
 */
private fun JSONObject.toChatAdminActionUser(apiBaseUrl: String): ChatAdminActionUser {
    return ChatAdminActionUser(
        id = optNonBlankString("id").orEmpty(),
        username = optNonBlankString("username").orEmpty(),
        displayName = optNonBlankString("displayName")
            ?: optNonBlankString("name")
            ?: optNonBlankString("username")
            ?: "",
        avatarUrl = resolveApiMediaUrl(
            optNonBlankString("avatarUrl") ?: optNonBlankString("avatar"),
            apiBaseUrl
        )
    )
}

/**
 * Flattens a JSON object into a string map by calling toString on each value. Nested objects or
 * arrays therefore become their JSON text, and keys whose value is JSON null are dropped.
 */
private fun JSONObject.toStringMap(): Map<String, String> {
    return buildMap {
        val iterator = keys()
        while (iterator.hasNext()) {
            val key = iterator.next()
            val value = opt(key)
            if (value != null && value != JSONObject.NULL) {
                put(key, value.toString())
            }
        }
    }
}

/**
 * Blocked members share the member key fallbacks. blockedAt falls back to createdAt and then to
 * the epoch, and reason stays null when blank.
 */
private fun JSONObject.toGroupBlockedMember(apiBaseUrl: String): GroupBlockedMember {
    return GroupBlockedMember(
        id = optNonBlankString("id") ?: optNonBlankString("userId") ?: "",
        username = optNonBlankString("username") ?: "",
        displayName = optNonBlankString("displayName")
            ?: optNonBlankString("name")
            ?: optNonBlankString("username")
            ?: "",
        avatarUrl = resolveApiMediaUrl(
            optNonBlankString("avatarUrl") ?: optNonBlankString("avatar"),
            apiBaseUrl
        ),
        blockedAt = parseInstantOrEpoch(
            optNonBlankString("blockedAt") ?: optNonBlankString("createdAt")
        ),
        reason = optNonBlankString("reason")
    )
}

/**
 * The member count is read from membersCount first and then from memberCount, defaulting to 0.
 * Both flags default to false.
 */
private fun JSONObject.toPublicChatSearchResult(apiBaseUrl: String): PublicChatSearchResult {
    return PublicChatSearchResult(
        id = optNonBlankString("id") ?: optNonBlankString("chatId") ?: "",
        username = optNonBlankString("username") ?: "",
        name = optNonBlankString("name") ?: "",
        avatarUrl = resolveApiMediaUrl(
            optNonBlankString("avatarUrl") ?: optNonBlankString("avatar"),
            apiBaseUrl
        ),
        description = optNonBlankString("description"),
        membersCount = optInt("membersCount", optInt("memberCount", 0)),
        isChannel = optBoolean("isChannel", false),
        isMember = optBoolean("isMember", false)
    )
}

/**
 * Preview of a channel. allowSelfSubscribe, isMember and isAdmin all default to false when
 * missing.
 */
private fun JSONObject.toChannelPreview(apiBaseUrl: String): ChannelPreview {
    return ChannelPreview(
        id = optNonBlankString("id") ?: optNonBlankString("chatId") ?: "",
        name = optNonBlankString("name") ?: "",
        avatarUrl = resolveApiMediaUrl(
            optNonBlankString("avatarUrl") ?: optNonBlankString("avatar"),
            apiBaseUrl
        ),
        membersCount = optInt("membersCount", optInt("memberCount", 0)),
        allowSelfSubscribe = optBoolean("allowSelfSubscribe", false),
        isMember = optBoolean("isMember", false),
        isAdmin = optBoolean("isAdmin", false)
    )
}

/**
 * Every counter defaults to 0 when missing. lastPostAt is kept as the raw string and is not
 * parsed.
 */
private fun JSONObject.toChannelStats(): ChannelStats {
    return ChannelStats(
        subscriberCount = optInt("subscriberCount", 0),
        authorCount = optInt("authorCount", 0),
        ownerCount = optInt("ownerCount", 0),
        postCount = optInt("postCount", 0),
        postsLast7Days = optInt("postsLast7Days", 0),
        postsReadAtLeastOnce = optInt("postsReadAtLeastOnce", 0),
        lastPostAt = optNonBlankString("lastPostAt")
    )
}

/**
 * The content switches default to true and the viewer's rights default to false. An object without
 * these keys therefore allows every media type while granting the viewer nothing.
 */
private fun JSONObject.toChannelCommentSettings(): ChannelCommentSettings {
    return ChannelCommentSettings(
        commentsEnabled = optBoolean("commentsEnabled", true),
        allowImage = optBoolean("allowImage", true),
        allowVideo = optBoolean("allowVideo", true),
        allowAudio = optBoolean("allowAudio", true),
        allowFile = optBoolean("allowFile", true),
        allowRoundVideo = optBoolean("allowRoundVideo", true),
        allowSticker = optBoolean("allowSticker", true),
        isMember = optBoolean("isMember", false),
        canManage = optBoolean("canManage", false),
        canComment = optBoolean("canComment", false),
        isBanned = optBoolean("isBanned", false),
        banReason = optNonBlankString("banReason"),
        bannedUntil = optNonBlankString("bannedUntil")
    )
}

/**
 * Non-object entries in the comments array are skipped, and a missing array yields an empty list.
 */
private fun JSONObject.toChannelCommentsResult(apiBaseUrl: String): ChannelCommentsResult {
    val commentsArray = optJSONArray("comments")
    val comments = buildList {
        if (commentsArray != null) {
            for (index in 0 until commentsArray.length()) {
                commentsArray.optJSONObject(index)?.let { add(it.toChannelComment(apiBaseUrl)) }
            }
        }
    }
    // When the server omits commentCount, the number of parsed comments is used instead. For
    // example, three parsed comments give a count of 3.
    return ChannelCommentsResult(
        comments = comments,
        commentCount = optInt("commentCount", comments.size)
    )
}

/**
 * Accepts either a wrapper holding a comment object or the comment object itself. The count is
 * always read from the outer object and defaults to 0.
 */
private fun JSONObject.toChannelCommentMutationResult(apiBaseUrl: String): ChannelCommentMutationResult {
    val source = optJSONObject("comment") ?: this
    return ChannelCommentMutationResult(
        comment = source.toChannelComment(apiBaseUrl),
        commentCount = optInt("commentCount", 0)
    )
}

/**
 * Unlike the other parsers, createdAt stays a string here, with an empty string when missing.
 * authorMode defaults to "user".
 */
private fun JSONObject.toChannelComment(apiBaseUrl: String): ChannelComment {
    return ChannelComment(
        id = optNonBlankString("id").orEmpty(),
        channelId = optNonBlankString("channelId").orEmpty(),
        postMessageId = optNonBlankString("postMessageId").orEmpty(),
        authorUserId = optNonBlankString("authorUserId").orEmpty(),
        authorMode = optNonBlankString("authorMode") ?: "user",
        contentType = MessageContentType.fromWireValue(optNonBlankString("contentType")),
        text = optNonBlankString("text"),
        mediaUrl = resolveApiMediaUrl(optNonBlankString("mediaUrl"), apiBaseUrl),
        mediaType = optNonBlankString("mediaType"),
        mediaName = optNonBlankString("mediaName"),
        sticker = optJSONObject("sticker")?.toStickerMessagePayload(apiBaseUrl),
        createdAt = optNonBlankString("createdAt").orEmpty(),
        isEdited = optBoolean("isEdited", false),
        senderName = optNonBlankString("senderName") ?: "",
        senderAvatarUrl = resolveApiMediaUrl(
            optNonBlankString("senderAvatarUrl") ?: optNonBlankString("senderAvatar"),
            apiBaseUrl
        ),
        isMine = optBoolean("isMine", false)
    )
}

/**
 * The display name falls back to name and then to username, ending in an empty string.
 * createdByUserId is read from the createdBy key.
 */
private fun JSONObject.toChannelCommentBan(apiBaseUrl: String): ChannelCommentBan {
    return ChannelCommentBan(
        userId = optNonBlankString("userId").orEmpty(),
        username = optNonBlankString("username").orEmpty(),
        displayName = optNonBlankString("displayName") ?: optNonBlankString("name") ?: optNonBlankString("username").orEmpty(),
        avatarUrl = resolveApiMediaUrl(optNonBlankString("avatarUrl") ?: optNonBlankString("avatar"), apiBaseUrl),
        reason = optNonBlankString("reason"),
        bannedUntil = optNonBlankString("bannedUntil"),
        createdAt = optNonBlankString("createdAt").orEmpty(),
        createdBy = optNonBlankString("createdBy").orEmpty(),
        createdByName = optNonBlankString("createdByName")
    )
}

/**
 * An explicit role string decides first, and the boolean flags are consulted only when the string
 * is missing or unrecognised. For example, "Creator" becomes Owner, while "moderator" with isAdmin
 * set becomes Admin.
 */
private fun parseMemberRole(
    role: String?,
    isOwner: Boolean,
    isAdmin: Boolean
): MemberRole {
    // The role text is trimmed and lowercased with the root locale, so the match does not depend
    // on the device language.
    return when (role?.trim()?.lowercase(Locale.ROOT)) {
        "owner", "creator" -> MemberRole.Owner
        "admin", "administrator" -> MemberRole.Admin
        "member", "subscriber" -> MemberRole.Member
        else -> when {
            isOwner -> MemberRole.Owner
            isAdmin -> MemberRole.Admin
            else -> MemberRole.Member
        }
    }
}

/**
 * Tries strict Instant parsing first, for example a "Z" suffix, then OffsetDateTime to accept
 * offsets like "+02:00". A null input or a string neither parser accepts yields Instant.EPOCH, so
 * callers never receive null or an exception.
 */
private fun parseInstantOrEpoch(value: String?): Instant {
    return runCatching { value?.let { Instant.parse(it) } }
        .getOrNull()
        ?: runCatching {
            value?.let { OffsetDateTime.parse(it).toInstant() }
        }.getOrNull()
        ?: Instant.EPOCH
}

/**
 * Builds one chat message from a server payload. Most fields accept several key spellings, and
 * nested attachment or forwardedFrom objects are checked alongside flat keys.
 */
fun parseRemoteChatMessage(payload: JSONObject, apiBaseUrl: String): RemoteChatMessage {
    // When neither createdAt nor time is present, the time is an empty string; it is kept
    // unparsed.
    val time = payload.optNonBlankString("createdAt")
        ?: payload.optNonBlankString("time")
        ?: ""

    val attachment = payload.optJSONObject("attachment")
    // The URL lookup order is top-level mediaUrl, then attachment.url, then attachmentUrl. The
    // first non-blank value is resolved against the API base.
    val rawMediaUrl = payload.optNonBlankString("mediaUrl")
        ?: attachment?.optNonBlankString("url")
        ?: payload.optNonBlankString("attachmentUrl")
    val mediaUrl = resolveApiMediaUrl(rawMediaUrl, apiBaseUrl)
    // The media type comes from mediaType, then attachment.mimeType, then mimeType, then
    // attachmentMimeType.
    val mediaType = payload.optNonBlankString("mediaType")
        ?: attachment?.optNonBlankString("mimeType")
        ?: payload.optNonBlankString("mimeType")
        ?: payload.optNonBlankString("attachmentMimeType")
    val mediaName = payload.optNonBlankString("mediaName")
        ?: attachment?.optNonBlankString("fileName")
        ?: payload.optNonBlankString("fileName")
        ?: payload.optNonBlankString("attachmentFileName")

    val reactionsArray = payload.optJSONArray("reactions")
    val reactions = buildList {
        if (reactionsArray != null) {
            for (index in 0 until reactionsArray.length()) {
                // Reaction entries that are not objects are skipped.
                val reactionObject = reactionsArray.optJSONObject(index) ?: continue
                val emoji = reactionObject.optString("emoji", "")
                val count = reactionObject.optInt("count", 0)
                val userIdsArray = reactionObject.optJSONArray("userIds")
                val userIds = buildList {
                    if (userIdsArray != null) {
                        for (idx in 0 until userIdsArray.length()) {
                            add(userIdsArray.optString(idx))
                        }
                    }
                }
                // A reaction without an emoji is dropped even when it has a count or user ids.
                if (emoji.isNotEmpty()) {
                    add(Reaction(emoji, count, userIds))
                }
            }
        }
    }

    val mentionedUserIdsArray = payload.optJSONArray("mentionedUserIds")
    val mentionedUserIds = buildList {
        if (mentionedUserIdsArray != null) {
            for (index in 0 until mentionedUserIdsArray.length()) {
                // Mentioned ids are trimmed, and blank ones are skipped.
                val userId = mentionedUserIdsArray.optString(index).trim()
                if (userId.isNotEmpty()) {
                    add(userId)
                }
            }
        }
    }

    val forwardedFrom = payload.optJSONObject("forwardedFrom")
    // The nested forwardedFrom object takes precedence, and flat forwardedFrom* keys serve as a
    // fallback.
    val forwardedFromSenderName = forwardedFrom?.optNonBlankString("senderName")
        ?: payload.optNonBlankString("forwardedFromSenderName")
    val forwardedFromText = forwardedFrom?.optNonBlankString("text")
        ?: payload.optNonBlankString("forwardedFromText")
    val sticker = payload.optJSONObject("sticker")?.toStickerMessagePayload(apiBaseUrl)
    val poll = payload.optJSONObject("poll")?.toPoll()
    val location = payload.optJSONObject("location")?.toLocation()
    // The content type is passed through even when absent, leaving
    // MessageContentType.fromWireValue to decide what a null means.
    val contentType = MessageContentType.fromWireValue(payload.optNonBlankString("contentType"))

    return RemoteChatMessage(
        id = payload.optNonBlankString("id") ?: "",
        clientRequestId = payload.optNonBlankString("clientRequestId"),
        senderId = payload.optNonBlankString("senderId") ?: "",
        senderName = payload.optNonBlankString("senderName") ?: payload.optNonBlankString("displayName") ?: "",
        text = payload.optNonBlankString("text"),
        createdAt = time,
        isMine = payload.optBoolean("isMine", false),
        read = payload.optBoolean("read", false),
        isEdited = payload.optBoolean("isEdited", false),
        mediaUrl = mediaUrl,
        mediaType = mediaType,
        mediaName = mediaName,
        reactions = reactions,
        replyToMessageId = payload.optNonBlankString("replyToMessageId")
            ?: payload.optNonBlankString("reply_to_message_id"),
        forwardedFromSenderName = forwardedFromSenderName,
        forwardedFromText = forwardedFromText,
        encryptedText = payload.optNonBlankString("encryptedText"),
        iv = payload.optNonBlankString("iv"),
        isPinned = payload.optBoolean("isPinned", false),
        mentionedUserIds = mentionedUserIds,
        isMentioned = payload.optBoolean("isMentioned", false),
        commentCount = payload.optInt("commentCount", 0),
        viewCount = payload.optInt("viewCount", 0),
        contentType = contentType,
        sticker = sticker,
        poll = poll,
        location = location,
        isRoundVideo = payload.optBoolean("isRoundVideo", false) ||
            attachment?.optBoolean("isRoundVideo", false) == true ||
            isRoundVideoMediaType(mediaType) ||
            isRoundVideoFileName(mediaName),
        expiresAt = payload.optNonBlankString("expiresAt")
    )
}

/**
 * Missing coordinates become 0.0, and a missing updatedAt becomes an empty string.
 */
fun JSONObject.toLocation(): LocationData {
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
 * Parses a poll with its options, the voters of each option, and the current user's votes.
 * Non-object option entries are skipped, and blank user ids or vote ids are dropped after
 * trimming.
 */
fun JSONObject.toPoll(): Poll {
    val optionsArray = optJSONArray("options")
    val options = buildList {
        if (optionsArray != null) {
            for (index in 0 until optionsArray.length()) {
                val optObj = optionsArray.optJSONObject(index) ?: continue
                val userIdsArray = optObj.optJSONArray("userIds")
                val userIds = buildList {
                    if (userIdsArray != null) {
                        for (idx in 0 until userIdsArray.length()) {
                            val uid = userIdsArray.optString(idx).trim()
                            if (uid.isNotEmpty()) add(uid)
                        }
                    }
                }
                add(
                    PollOption(
                        id = optObj.optString("id"),
                        text = optObj.optString("text"),
                        voteCount = optObj.optInt("voteCount", 0),
                        userIds = userIds
                    )
                )
            }
        }
    }

    val myVotesArray = optJSONArray("myVotes")
    val myVotes = buildList {
        if (myVotesArray != null) {
            for (i in 0 until myVotesArray.length()) {
                val v = myVotesArray.optString(i).trim()
                if (v.isNotEmpty()) add(v)
            }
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
 * Returns null unless both a sticker id and a pack id are found, each under one of two key names.
 * Width and height default to 256 and format to an empty string.
 */
private fun JSONObject.toStickerMessagePayload(apiBaseUrl: String): StickerMessagePayload? {
    val id = optNonBlankString("stickerId") ?: optNonBlankString("id") ?: return null
    val packId = optNonBlankString("packId") ?: optNonBlankString("stickerPackId") ?: return null
    val tagsArray = optJSONArray("tags")
    val tags = buildList {
        if (tagsArray != null) {
            for (index in 0 until tagsArray.length()) {
                // Tags are trimmed, and empty ones are left out.
                val tag = tagsArray.optString(index).trim()
                if (tag.isNotEmpty()) {
                    add(tag)
                }
            }
        }
    }

    return StickerMessagePayload(
        stickerId = id,
        packId = packId,
        format = optNonBlankString("format") ?: "",
        width = optInt("width", 256),
        height = optInt("height", 256),
        previewUrl = resolveApiMediaUrl(optNonBlankString("previewUrl"), apiBaseUrl),
        assetUrl = resolveApiMediaUrl(optNonBlankString("assetUrl"), apiBaseUrl),
        emoji = optNonBlankString("emoji"),
        tags = tags
    )
}

/**
 * Turns a server media path into a full URL. Absolute http or https values are returned unchanged,
 * and blank input or the literal text "null" gives null. Otherwise the base loses surrounding
 * spaces, trailing slashes and a final "/api". A base ending in "/api/" therefore becomes its
 * root, and "media/a.png" is appended as "/media/a.png".
 */
fun resolveApiMediaUrl(value: String?, apiBaseUrl: String): String? {
    val normalizedValue = value?.trim()?.takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) } ?: return null
    if (normalizedValue.startsWith("http://") || normalizedValue.startsWith("https://")) {
        return normalizedValue
    }

    val baseUrl = apiBaseUrl
        .trim()
        .trimEnd('/')
        .removeSuffix("/api")
    // A slash is added only when missing, so "a.png" and "/a.png" give the same URL.
    val relativePath = if (normalizedValue.startsWith('/')) normalizedValue else "/$normalizedValue"
    return baseUrl + relativePath
}

/**
 * Returns the trimmed value, or null when the key is missing, holds JSON null, is blank, or holds
 * the text "null" in any case. Numbers and booleans come back as their string form through
 * optString.
 */
private fun JSONObject.optNonBlankString(name: String): String? {
    if (!has(name) || isNull(name)) return null
    return optString(name)
        .trim()
        .takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) }
}

/**
 * Collects the trimmed, non-empty entries of an array. A null array gives an empty list.
 */
private fun JSONArray?.toStringList(): List<String> {
    if (this == null) return emptyList()
    // The list is pre-sized to the array length. Entries that are blank after trimming are
    // skipped, so the result can be shorter.
    return buildList(length()) {
        for (index in 0 until length()) {
            val value = optString(index).trim()
            if (value.isNotEmpty()) add(value)
        }
    }
}

/**
 * The chat server's REST client. Every call is a JSON request with the session's Bearer token; a
 * non-2xx answer throws [RemoteChatException] carrying the status and the body's "error" text.
 * Ids are URL-encoded into paths, and message payloads go through [parseRemoteChatMessage].
 */
class HttpChatRemoteDataSource(
    baseApiUrl: String,
    private val token: String,
) : ChatRemoteDataSource {
    private val apiBaseUrl = baseApiUrl.trim().trimEnd('/')

    override suspend fun createDirectChat(username: String): String =
        request("/chats/direct", "POST", JSONObject().put("username", username)).getString("chatId")

    override suspend fun createDirectChatWithUser(userId: String): String =
        request("/chats/direct", "POST", JSONObject().put("userId", userId)).getString("chatId")

    override suspend fun createChannel(
        name: String,
        description: String,
        isPublic: Boolean,
        allowSelfSubscribe: Boolean,
        commentsEnabled: Boolean,
        avatarUrl: String,
        authorIds: List<String>,
    ): String = request(
        "/channels", "POST",
        JSONObject()
            .put("name", name)
            .put("description", description)
            .put("isPublic", isPublic)
            .put("allowSelfSubscribe", allowSelfSubscribe)
            .put("commentsEnabled", commentsEnabled)
            .put("avatar", avatarUrl)
            .put("authorIds", JSONArray(authorIds)),
    ).getString("chatId")

    override suspend fun subscribeToChannel(channelId: String): String =
        request("/channels/${enc(channelId)}/subscribe", "POST").getString("chatId")

    override suspend fun searchPublicGroups(query: String): List<PublicChatSearchResult> =
        request("/groups/search?q=${enc(query)}").objects("results").map { it.toPublicChatSearchResult(apiBaseUrl) }

    override suspend fun joinPublicGroup(groupId: String): String =
        request("/groups/${enc(groupId)}/join", "POST").getString("chatId")

    override suspend fun createGroup(name: String, memberIds: List<String>, avatarUrl: String, description: String?): String =
        request(
            "/groups", "POST",
            JSONObject()
                .put("name", name)
                .put("memberIds", JSONArray(memberIds))
                .put("avatar", avatarUrl)
                .putOpt("description", description),
        ).getString("chatId")

    override suspend fun getMessages(chatId: String, limit: Int, before: Long?, after: Long?): List<RemoteChatMessage> =
        request("/chats/${enc(chatId)}/messages" + queryString("limit" to limit, "beforeTime" to before, "afterTime" to after))
            .messages()

    override suspend fun getMessagePage(
        chatId: String,
        limit: Int,
        beforeId: String?,
        afterId: String?,
        aroundId: String?,
        at: Long?,
    ): RemoteMessagePage {
        val json = request(
            "/chats/${enc(chatId)}/messages" +
                queryString("limit" to limit, "before" to beforeId, "after" to afterId, "around" to aroundId, "at" to at),
        )
        return RemoteMessagePage(json.messages(), json.optBoolean("hasOlder", false), json.optBoolean("hasNewer", false))
    }

    override suspend fun getPinnedMessages(chatId: String): List<RemoteChatMessage> =
        request("/chats/${enc(chatId)}/messages/pinned").messages()

    override suspend fun setMessagePinned(messageId: String, isPinned: Boolean): RemoteChatMessage =
        parseRemoteChatMessage(request("/messages/${enc(messageId)}/pin", "PUT", JSONObject().put("isPinned", isPinned)), apiBaseUrl)

    override suspend fun getServiceEvents(chatId: String, since: Long, until: Long): List<ChatServiceEvent> =
        request("/chats/${enc(chatId)}/service-events" + queryString("since" to since, "until" to until)).objects("events").map { event ->
            ChatServiceEvent(
                id = event.optNonBlankString("id").orEmpty(),
                type = event.optNonBlankString("type").orEmpty(),
                actorId = event.optNonBlankString("actorId").orEmpty(),
                actorName = event.optNonBlankString("actorName"),
                targetId = event.optNonBlankString("targetId"),
                targetName = event.optNonBlankString("targetName"),
                timestamp = parseInstantOrEpoch(event.optNonBlankString("createdAt")).toEpochMilli(),
            )
        }

    override suspend fun readVisibleMessages(chatId: String, messageIds: List<String>): Int =
        request("/chats/${enc(chatId)}/read", "POST", JSONObject().put("messageIds", JSONArray(messageIds))).optInt("unreadCount", 0)

    override suspend fun sendMessage(
        chatId: String,
        text: String,
        clientRequestId: String,
        replyToMessageId: String?,
        encryptedText: String?,
        iv: String?,
    ): RemoteChatMessage = postMessage(
        chatId,
        JSONObject()
            .put("clientRequestId", clientRequestId)
            .put("contentType", "text")
            .put("text", text)
            .putOpt("encryptedText", encryptedText)
            .putOpt("iv", iv)
            .putOpt("replyToMessageId", replyToMessageId),
    )

    override suspend fun sendAttachment(
        chatId: String,
        text: String,
        mediaUrl: String,
        mediaType: String,
        mediaName: String,
        clientRequestId: String,
        replyToMessageId: String?,
        isRoundVideo: Boolean,
        iv: String?,
    ): RemoteChatMessage = postMessage(
        chatId,
        buildSendAttachmentRequest(text, mediaUrl, mediaType, mediaName, clientRequestId, replyToMessageId, isRoundVideo, iv),
    )

    override suspend fun sendStickerMessage(
        chatId: String,
        stickerId: String,
        packId: String,
        clientRequestId: String,
        replyToMessageId: String?,
    ): RemoteChatMessage = postMessage(
        chatId,
        JSONObject()
            .put("clientRequestId", clientRequestId)
            .put("contentType", "sticker")
            .put("stickerId", stickerId)
            .put("packId", packId)
            .putOpt("replyToMessageId", replyToMessageId),
    )

    override suspend fun scheduleMessage(
        chatId: String,
        scheduledAt: String,
        text: String,
        encryptedText: String?,
        iv: String?,
        mediaUrl: String?,
        mediaType: String?,
        mediaName: String?,
        stickerId: String?,
        packId: String?,
        replyToMessageId: String?,
        clientRequestId: String?,
    ): String = request(
        "/chats/${enc(chatId)}/scheduled", "POST",
        JSONObject()
            .put("scheduledAt", scheduledAt)
            .put("text", text)
            .putOpt("encryptedText", encryptedText)
            .putOpt("iv", iv)
            .putOpt("mediaUrl", mediaUrl)
            .putOpt("mediaType", mediaType)
            .putOpt("mediaName", mediaName)
            .putOpt("stickerId", stickerId)
            .putOpt("packId", packId)
            .putOpt("replyToMessageId", replyToMessageId)
            .putOpt("clientRequestId", clientRequestId),
    ).getString("id")

    override suspend fun listScheduledMessages(chatId: String): List<RemoteScheduledMessage> =
        request("/chats/${enc(chatId)}/scheduled").objects("items").map { item ->
            RemoteScheduledMessage(
                id = item.getString("id"),
                scheduledAt = item.getString("scheduledAt"),
                createdAt = item.optNonBlankString("createdAt").orEmpty(),
                text = item.optNonBlankString("text"),
                iv = item.optNonBlankString("iv"),
                contentType = item.optNonBlankString("contentType"),
                mediaUrl = resolveApiMediaUrl(item.optNonBlankString("mediaUrl"), apiBaseUrl),
            )
        }

    override suspend fun listScheduledThreadMessages(chatId: String): List<RemoteChatMessage> =
        request("/chats/${enc(chatId)}/scheduled/messages").messages()

    override suspend fun cancelScheduledMessage(id: String) {
        request("/scheduled/${enc(id)}", "DELETE")
    }

    override suspend fun rescheduleMessage(id: String, scheduledAt: String) {
        request("/scheduled/${enc(id)}", "PATCH", JSONObject().put("scheduledAt", scheduledAt))
    }

    override suspend fun deleteMessage(messageId: String) {
        request("/messages/${enc(messageId)}", "DELETE")
    }

    override suspend fun editMessage(messageId: String, text: String, iv: String?): RemoteChatMessage =
        parseRemoteChatMessage(request("/messages/${enc(messageId)}", "PATCH", JSONObject().put("text", text).putOpt("iv", iv)), apiBaseUrl)

    override suspend fun getDisabledReactionEmojis(chatId: String): List<String> =
        request("/chats/${enc(chatId)}/reactions/disabled").optJSONArray("disabledEmojis").toStringList()

    override suspend fun setDisabledReactionEmojis(chatId: String, disabledEmojis: List<String>): List<String> =
        request("/chats/${enc(chatId)}/reactions/disabled", "PUT", JSONObject().put("disabledEmojis", JSONArray(disabledEmojis)))
            .optJSONArray("disabledEmojis").toStringList()

    override suspend fun toggleReaction(messageId: String, emoji: String) {
        request("/messages/${enc(messageId)}/reactions", "POST", JSONObject().put("emoji", emoji))
    }

    override suspend fun forwardMessage(targetChatId: String, originalMessageId: String, clientRequestId: String): RemoteChatMessage =
        parseRemoteChatMessage(
            request(
                "/messages/${enc(originalMessageId)}/forward", "POST",
                JSONObject().put("targetChatId", targetChatId).put("clientRequestId", clientRequestId),
            ),
            apiBaseUrl,
        )

    override suspend fun deleteChat(chatId: String) {
        request("/chats/${enc(chatId)}", "DELETE")
    }

    override suspend fun getGroupMembers(groupId: String): List<GroupMember> =
        request("/groups/${enc(groupId)}/members").objects("members").map { it.toGroupMember(apiBaseUrl) }

    override suspend fun getGroupPermissions(groupId: String): GroupPermissions =
        request("/groups/${enc(groupId)}/permissions").toGroupPermissions()

    override suspend fun updateGroupPermissions(groupId: String, permissions: GroupPermissions) {
        request(
            "/groups/${enc(groupId)}/permissions", "PUT",
            JSONObject().put("permissionsBitmap", permissions.bitmap).put("slowModeSeconds", permissions.slowModeSeconds),
        )
    }

    override suspend fun getGroupRecentActions(groupId: String, limit: Int): List<ChatAdminAction> =
        request("/groups/${enc(groupId)}/actions" + queryString("limit" to limit)).objects("actions").map { it.toChatAdminAction(apiBaseUrl) }

    override suspend fun getInviteLink(groupId: String): GroupInviteLink =
        request("/groups/${enc(groupId)}/invite-link").toInviteLink()

    override suspend fun createInviteLink(groupId: String): GroupInviteLink =
        request("/groups/${enc(groupId)}/invite-link", "POST").toInviteLink()

    override suspend fun revokeInviteLink(groupId: String) {
        request("/groups/${enc(groupId)}/invite-link", "DELETE")
    }

    override suspend fun joinByLink(token: String): String =
        request("/invite-links/${enc(token)}/join", "POST").getString("chatId")

    override suspend fun updateGroup(
        groupId: String,
        name: String,
        avatarUrl: String,
        description: String?,
        username: String?,
        isPublic: Boolean?,
        allowSelfSubscribe: Boolean?,
    ) {
        request(
            "/groups/${enc(groupId)}", "PATCH",
            JSONObject()
                .put("name", name)
                .put("avatar", avatarUrl)
                .putOpt("description", description)
                .putOpt("username", username)
                .putOpt("isPublic", isPublic)
                .putOpt("allowSelfSubscribe", allowSelfSubscribe),
        )
    }

    override suspend fun addGroupMember(groupId: String, userId: String) {
        request("/groups/${enc(groupId)}/members", "POST", JSONObject().put("userId", userId))
    }

    override suspend fun removeGroupMember(groupId: String, userId: String) {
        request("/groups/${enc(groupId)}/members/${enc(userId)}", "DELETE")
    }

    override suspend fun setGroupMemberAdmin(groupId: String, userId: String, isAdmin: Boolean) {
        request("/groups/${enc(groupId)}/members/${enc(userId)}/admin", "PUT", JSONObject().put("isAdmin", isAdmin))
    }

    override suspend fun muteGroupMember(groupId: String, userId: String, minutes: Int) {
        request("/groups/${enc(groupId)}/members/${enc(userId)}/mute", "POST", JSONObject().put("minutes", minutes))
    }

    override suspend fun blockGroupMember(groupId: String, userId: String) {
        request("/groups/${enc(groupId)}/blocked/${enc(userId)}", "POST", JSONObject())
    }

    override suspend fun unblockGroupMember(groupId: String, userId: String) {
        request("/groups/${enc(groupId)}/blocked/${enc(userId)}", "DELETE")
    }

    override suspend fun getBlockedGroupMembers(groupId: String): List<GroupBlockedMember> =
        request("/groups/${enc(groupId)}/blocked").objects("members").map { it.toGroupBlockedMember(apiBaseUrl) }

    override suspend fun leaveGroup(groupId: String) {
        request("/groups/${enc(groupId)}/leave", "POST")
    }

    override suspend fun getChannelPreview(channelId: String): ChannelPreview =
        request("/channels/${enc(channelId)}/preview").toChannelPreview(apiBaseUrl)

    override suspend fun getChannelStats(channelId: String): ChannelStats =
        request("/channels/${enc(channelId)}/stats").toChannelStats()

    override suspend fun getChannelPreviewMessages(channelId: String): List<RemoteChatMessage> =
        request("/channels/${enc(channelId)}/preview/messages").messages()

    override suspend fun getChannelPostComments(channelId: String, postId: String): ChannelCommentsResult =
        request("/channels/${enc(channelId)}/posts/${enc(postId)}/comments").toChannelCommentsResult(apiBaseUrl)

    override suspend fun createChannelPostComment(
        channelId: String,
        postId: String,
        text: String,
        mediaUrl: String?,
        mediaType: String?,
        mediaName: String?,
        stickerId: String?,
        stickerPackId: String?,
    ): ChannelCommentMutationResult = request(
        "/channels/${enc(channelId)}/posts/${enc(postId)}/comments", "POST",
        JSONObject()
            .put("text", text)
            .putOpt("mediaUrl", mediaUrl)
            .putOpt("mediaType", mediaType)
            .putOpt("mediaName", mediaName)
            .putOpt("stickerId", stickerId)
            .putOpt("stickerPackId", stickerPackId),
    ).toChannelCommentMutationResult(apiBaseUrl)

    override suspend fun editChannelComment(channelId: String, commentId: String, text: String): ChannelCommentMutationResult =
        request("/channels/${enc(channelId)}/comments/${enc(commentId)}", "PATCH", JSONObject().put("text", text))
            .toChannelCommentMutationResult(apiBaseUrl)

    override suspend fun deleteChannelComment(channelId: String, commentId: String): Int =
        request("/channels/${enc(channelId)}/comments/${enc(commentId)}", "DELETE").optInt("commentCount", 0)

    override suspend fun getChannelCommentSettings(channelId: String): ChannelCommentSettings =
        request("/channels/${enc(channelId)}/comment-settings").toChannelCommentSettings()

    override suspend fun updateChannelCommentSettings(channelId: String, settings: ChannelCommentSettings): ChannelCommentSettings =
        request(
            "/channels/${enc(channelId)}/comment-settings", "PUT",
            JSONObject()
                .put("commentsEnabled", settings.commentsEnabled)
                .put("allowImage", settings.allowImage)
                .put("allowVideo", settings.allowVideo)
                .put("allowAudio", settings.allowAudio)
                .put("allowFile", settings.allowFile)
                .put("allowRoundVideo", settings.allowRoundVideo)
                .put("allowSticker", settings.allowSticker),
        ).toChannelCommentSettings()

    override suspend fun getChannelCommentBans(channelId: String): List<ChannelCommentBan> =
        request("/channels/${enc(channelId)}/comment-bans").objects("bans").map { it.toChannelCommentBan(apiBaseUrl) }

    override suspend fun banChannelCommenter(channelId: String, userId: String, reason: String?, bannedUntil: String?): ChannelCommentBan =
        request(
            "/channels/${enc(channelId)}/comment-bans", "POST",
            JSONObject().put("userId", userId).put("reason", reason ?: JSONObject.NULL).put("bannedUntil", bannedUntil ?: JSONObject.NULL),
        ).toChannelCommentBan(apiBaseUrl)

    override suspend fun unbanChannelCommenter(channelId: String, userId: String) {
        request("/channels/${enc(channelId)}/comment-bans/${enc(userId)}", "DELETE")
    }

    override suspend fun leaveChannel(channelId: String) {
        request("/channels/${enc(channelId)}/leave", "POST")
    }

    override suspend fun updateChatPreferences(chatId: String, isPinned: Boolean?, isMuted: Boolean?) {
        request("/chats/${enc(chatId)}/preferences", "PUT", buildChatPreferencesRequest(isPinned, isMuted))
    }

    override suspend fun setDisappearing(chatId: String, ttlSeconds: Int?) {
        request("/chats/${enc(chatId)}/disappearing", "PUT", JSONObject().put("ttlSeconds", ttlSeconds ?: JSONObject.NULL))
    }

    override suspend fun createPoll(
        chatId: String,
        question: String,
        options: List<String>,
        allowsMultiple: Boolean,
        isAnonymous: Boolean,
        clientRequestId: String,
    ): RemoteChatMessage = postMessage(
        chatId,
        JSONObject()
            .put("clientRequestId", clientRequestId)
            .put("contentType", "poll")
            .put("question", question)
            .put("options", JSONArray(options))
            .put("allowsMultiple", allowsMultiple)
            .put("isAnonymous", isAnonymous),
    )

    override suspend fun votePoll(pollId: String, optionIds: List<String>): Poll =
        request("/polls/${enc(pollId)}/vote", "POST", JSONObject().put("optionIds", JSONArray(optionIds))).toPoll()

    override suspend fun closePoll(pollId: String): Poll =
        request("/polls/${enc(pollId)}/close", "POST").toPoll()

    override suspend fun shareLocation(chatId: String, lat: Double, lng: Double, label: String?, clientRequestId: String): RemoteChatMessage =
        postMessage(
            chatId,
            JSONObject()
                .put("clientRequestId", clientRequestId)
                .put("contentType", "location")
                .put("lat", lat)
                .put("lng", lng)
                .putOpt("label", label),
        )

    private suspend fun postMessage(chatId: String, body: JSONObject): RemoteChatMessage =
        parseRemoteChatMessage(request("/chats/${enc(chatId)}/messages", "POST", body), apiBaseUrl)

    private fun JSONObject.messages(): List<RemoteChatMessage> = objects("messages").map { parseRemoteChatMessage(it, apiBaseUrl) }

    private fun JSONObject.objects(name: String): List<JSONObject> {
        val array = optJSONArray(name) ?: return emptyList()
        return (0 until array.length()).mapNotNull { array.optJSONObject(it) }
    }

    private fun JSONObject.toInviteLink(): GroupInviteLink = GroupInviteLink(token = getString("token"), url = getString("url"))

    /** Builds "?a=1&b=x" from the non-null pairs, or "" when all are null. */
    private fun queryString(vararg params: Pair<String, Any?>): String =
        params.filter { it.second != null }
            .joinToString("&") { (key, value) -> "$key=${enc(value.toString())}" }
            .let { if (it.isEmpty()) "" else "?$it" }

    private fun enc(value: String): String = URLEncoder.encode(value, Charsets.UTF_8.name()).replace("+", "%20")

    private suspend fun request(path: String, method: String = "GET", body: JSONObject? = null): JSONObject =
        withContext(Dispatchers.IO) {
            val connection = (URL(apiBaseUrl + path).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = 30_000
                readTimeout = 30_000
                doInput = true
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Authorization", "Bearer $token")
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                }
            }
            try {
                if (body != null) {
                    connection.outputStream.bufferedWriter(Charsets.UTF_8).use { it.write(body.toString()) }
                }
                val code = connection.responseCodeTrackingServerTime(token)
                val stream = if (code in 200..299) connection.inputStream else connection.errorStream
                val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                if (code !in 200..299) {
                    val error = runCatching { JSONObject(text).optNonBlankString("error") }.getOrNull()
                    throw RemoteChatException(code, error ?: "HTTP $code")
                }
                if (text.isBlank()) JSONObject() else JSONObject(text)
            } finally {
                connection.disconnect()
            }
        }
}
