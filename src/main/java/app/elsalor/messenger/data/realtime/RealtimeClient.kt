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
import org.json.JSONArray
import org.json.JSONObject

/**
 * getString throws JSONException when "id" or "senderId" is missing, so such a payload is rejected
 * rather than defaulted.
 */
internal fun parseRealtimeIncomingMessage(payload: JSONObject, socketBaseUrl: String): RealtimeIncomingMessage {
    val attachment = payload.optJSONObject("attachment")
    val iv = payload.optNonBlankString("iv")
    val text = payload.optNonBlankString("text")
    // The first non-blank value wins, in this order: top-level mediaType, attachment mimeType,
    // top-level mimeType, then attachmentMimeType.
    val mediaType = payload.optNonBlankString("mediaType")
        ?: attachment?.let { it.optNonBlankString("mimeType") }
        ?: payload.optNonBlankString("mimeType")
        ?: payload.optNonBlankString("attachmentMimeType")
    val mediaName = payload.optNonBlankString("mediaName")
        ?: attachment?.let { it.optNonBlankString("fileName") }
        ?: payload.optNonBlankString("fileName")
        ?: payload.optNonBlankString("attachmentFileName")

    // encryptedText falls back to text only when an iv is present. createdAt tries "time" next,
    // then the empty string. isRoundVideo is true if any one of its four signals says so.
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
        isRead = payload.optBoolean("read", false),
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
                 for (i in 0 until array.length()) {
                     // Non-object entries are skipped rather than failing the whole message.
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
                     // A reaction with an empty emoji is dropped. Its user ids, unlike poll ids,
                     // are kept untrimmed and unfiltered.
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
 * Both ids are required and throw when missing. commentCount defaults to 0.
 */
internal fun parseChannelPostCommentsUpdated(payload: JSONObject): RealtimeEvent.ChannelPostCommentsUpdated =
    RealtimeEvent.ChannelPostCommentsUpdated(
        chatId = payload.getString("chatId"),
        postMessageId = payload.getString("postMessageId"),
        commentCount = payload.optInt("commentCount", 0)
    )

/**
 * A missing latitude or longitude becomes 0.0, and a missing updatedAt becomes the empty string.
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
                    // Blank ids are skipped after trimming, so they never count as voters.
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
    val myVotesArr = optJSONArray("myVotes")
    val myVotes = mutableListOf<String>()
    if (myVotesArr != null) {
        for (i in 0 until myVotesArr.length()) {
            val vid = myVotesArr.optString(i).trim().takeIf { it.isNotEmpty() } ?: continue
            myVotes.add(vid)
        }
    }
    // totalVoters comes from the payload, not from the option lists.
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

private fun JSONObject.toStickerMessagePayload(socketBaseUrl: String): StickerMessagePayload? {
    // Without both a sticker id and a pack id, the whole sticker is dropped. Width and height
    // default to 256.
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
/**
 * Returns null for missing, blank or literal "null" values. An absolute http(s) URL is returned
 * unchanged. Anything else is joined onto the socket base.
 */
internal fun resolveRealtimeMediaUrl(value: String?, socketBaseUrl: String): String? {
    val normalizedUrl = value?.trim()?.takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) } ?: return null
    if (normalizedUrl.startsWith("http://") || normalizedUrl.startsWith("https://")) {
        return normalizedUrl
    }

    val base = RealtimeClient.normalizeUrl(socketBaseUrl).trim().trimEnd('/')
    val path = if (normalizedUrl.startsWith('/')) normalizedUrl else "/$normalizedUrl"
    return base + path
}

internal fun JSONObject.optNonBlankString(name: String): String? {
    // Checking has and isNull first keeps a JSON null from coming back as text. A literal "null"
    // string, in any case, also counts as absent.
    if (!has(name) || isNull(name)) return null
    return optString(name)
        .trim()
        .takeIf { value -> value.isNotEmpty() && !value.equals("null", ignoreCase = true) }
}

private fun String.toCallType(): CallType {
    // Any value other than "video", in any case, maps to Audio, including unknown values.
    return if (equals("video", ignoreCase = true)) CallType.Video else CallType.Audio
}

internal fun parseGroupCallPresence(json: JSONObject, socketBaseUrl: String): RealtimeEvent.GroupCallPresence {
    // Falls back to chatId. getString throws if that is missing too. require only matters for a
    // blank chatId, and it throws IllegalArgumentException.
    val groupId = json.optNonBlankString("groupId") ?: json.getString("chatId")
    require(groupId.isNotBlank())
    // Throws if "participants" is absent or not an array.
    val participantsArray = json.getJSONArray("participants")
    return RealtimeEvent.GroupCallPresence(
        groupId = groupId,
        participants = buildList {
            // Entries without a userId are skipped. Duplicates by userId keep the first
            // occurrence. A missing name falls back to displayName, then to the userId.
            for (index in 0 until participantsArray.length()) {
                val participant = participantsArray.optJSONObject(index) ?: continue
                val userId = participant.optNonBlankString("userId") ?: continue
                val name = participant.optNonBlankString("name") ?: participant.optNonBlankString("displayName") ?: userId
                add(
                    GroupCallPreviewParticipant(
                        userId = userId,
                        name = name,
                        avatar = resolveRealtimeMediaUrl(
                            value = participant.optNonBlankString("avatar"),
                            socketBaseUrl = socketBaseUrl
                        )
                    )
                )
            }
        }.distinctBy { it.userId }
    )
}
