/*
 * Serves chat data from fixed in-memory messages and throwaway values instead of a server, for a
 * demo mode of the messenger. Reads go through the private companion map `demoMessages`, keyed by
 * thread id, which is built once when the companion initialises, so its timestamps are relative to
 * that moment rather than to each call. Sends and edits build fresh `ChatMessage` values but never
 * write them back into the map, so later reads still return only the canned threads. Attachment
 * sends pass through one shared stub uploader. Operations that would need a real peer or server
 * throw `UnsupportedOperationException` with one shared message, and a long tail of overrides
 * simply calls the interface's default bodies.
 */
package app.elsalor.messenger.data.chat.repository

import android.net.Uri

import app.elsalor.messenger.core.common.model.ChannelCommentSettings
import app.elsalor.messenger.core.common.model.ChatAdminAction
import app.elsalor.messenger.core.common.model.ChatFolder
import app.elsalor.messenger.core.common.model.ChatItem
import app.elsalor.messenger.core.common.model.ChatMessage
import app.elsalor.messenger.core.common.model.ChatSharedContent
import app.elsalor.messenger.core.common.model.toChatSharedContent
import app.elsalor.messenger.core.common.model.GroupBlockedMember
import app.elsalor.messenger.core.common.model.GroupInviteLink
import app.elsalor.messenger.core.common.model.GroupMember
import app.elsalor.messenger.core.common.model.GroupPermissions
import app.elsalor.messenger.core.common.model.MessageAttachment
import app.elsalor.messenger.core.common.model.attachmentTypeFromMime
import app.elsalor.messenger.core.common.model.MessageStatus
import app.elsalor.messenger.core.common.model.PublicChatSearchResult
import app.elsalor.messenger.core.common.model.Sticker
import app.elsalor.messenger.core.common.model.UserStickerState
import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.data.chat.remote.StubMediaUploadDataSource

import java.util.UUID

import org.json.JSONException

/** In-memory chat backend with canned demo threads. */
class DemoChatRepository : ChatRepository {

    /**
     * The chat list is always empty and `getChat` always returns null, even though `getMessages`
     * still answers for the canned thread ids.
     */
    override suspend fun getChats(): List<ChatItem> = emptyList()

    override suspend fun getChat(threadId: String): ChatItem? = null

    /**
     * Pages through a canned thread by timestamp. When both cursors are given, `before` wins and
     * `after` is ignored. A negative `limit` makes the standard-library `take`/`takeLast` throw
     * `IllegalArgumentException`, and a zero limit yields an empty list.
     */
    override suspend fun getMessages(
        threadId: String,
        limit: Int,
        before: Long?,
        after: Long?,
    ): List<ChatMessage> {
        // An unknown thread id returns an empty page rather than failing.
        val all = demoMessages[threadId] ?: return emptyList()
        // Both filters are strict, so a message whose timestamp equals the cursor is left out.
        // Example: "demo-direct-alice" with `before` set to da-4's timestamp keeps da-1, da-2 and
        // da-3, and a limit of 2 then returns da-2 and da-3.
        val filtered = when {
            before != null -> all.filter { it.timestamp < before }
            after != null -> all.filter { it.timestamp > after }
            else -> all
        }
        // after-paging keeps the oldest `limit` messages; otherwise the newest
        return if (after != null) filtered.take(limit)
        else filtered.takeLast(limit)
    }

    /**
     * Reads only the canned `isPinned` flags; in the shipped data that is gp-1 alone. Pins changed
     * through `setMessagePinned` are not seen here, because that method never updates the map.
     */
    override suspend fun getPinnedMessages(threadId: String): List<ChatMessage> =
        demoMessages[threadId].orEmpty().filter { it.isPinned }

    /**
     * Derives media, links and the like from the canned messages of one thread; an unknown thread
     * gives whatever `toChatSharedContent` returns for an empty list.
     */
    override suspend fun getSharedContent(threadId: String): ChatSharedContent =
        demoMessages[threadId].orEmpty().toChatSharedContent()

    /**
     * Builds a new outgoing message with a random UUID id, the current time and `Sent` status. It
     * hands `clientRequestId` back as `clientMessageId` so the caller can pair the result with its
     * pending entry. The message is not added to `demoMessages`, so `getMessages` will not return
     * it.
     */
    override suspend fun sendMessage(
        threadId: String,
        text: String,
        clientRequestId: String,
        replyToMessageId: String?,
    ): ChatMessage = ChatMessage(
        id = UUID.randomUUID().toString(),
        clientRequestId = clientRequestId,
        senderId = "demo-me",
        senderName = "You",
        text = text,
        timestamp = System.currentTimeMillis(),
        status = MessageStatus.Sent,
        isMine = true,
        replyToMessageId = replyToMessageId,
    )

    /**
     * Returns a freshly built message that carries the given id and `isEdited = true`, stamped
     * with the current time. The id is not checked against the canned data, and no reply or client
     * id carries over from an earlier message.
     */
    override suspend fun editMessage(messageId: String, text: String): ChatMessage =
        ChatMessage(
            id = messageId,
            senderId = "demo-me",
            senderName = "You",
            text = text,
            timestamp = System.currentTimeMillis(),
            status = MessageStatus.Sent,
            isMine = true,
            isEdited = true,
        )

    /**
     * Mutations with no visible result here, such as delete and reaction toggles, return `Unit`
     * and change nothing.
     */
    override suspend fun deleteMessage(messageId: String) = Unit

    /**
     * Searches every thread in map insertion order and returns a copy of the first message with a
     * matching id and the requested flag. The canned list is left as it was, and an id not in the
     * canned data throws the shared unsupported message.
     */
    override suspend fun setMessagePinned(messageId: String, isPinned: Boolean): ChatMessage =
        demoMessages.values.flatten().firstOrNull { it.id == messageId }?.copy(isPinned = isPinned)
            ?: throw UnsupportedOperationException(UNSUPPORTED_DEMO)

    override suspend fun toggleReaction(messageId: String, emoji: String) = Unit

    override suspend fun getDisabledReactionEmojis(chatId: String): List<String> = emptyList()

    /**
     * Echoes the requested list back unchanged, while `getDisabledReactionEmojis` keeps returning
     * an empty list.
     */
    override suspend fun setDisabledReactionEmojis(chatId: String, disabledEmojis: List<String>): List<String> =
        disabledEmojis

    /**
     * The group administration reads below return empty lists, and the writes return `Unit`
     * without recording anything.
     */
    override suspend fun getGroupMembers(groupId: String): List<GroupMember> = emptyList()

    override suspend fun getGroupRecentActions(groupId: String, limit: Int): List<ChatAdminAction> = emptyList()

    override suspend fun addGroupMember(groupId: String, userId: String) = Unit

    override suspend fun removeGroupMember(groupId: String, userId: String) = Unit

    override suspend fun setGroupMemberAdmin(groupId: String, userId: String, isAdmin: Boolean) = Unit

    override suspend fun updateGroup(
        groupId: String,
        name: String,
        avatarUrl: String,
        description: String?,
        username: String?,
        isPublic: Boolean?,
        allowSelfSubscribe: Boolean?,
    ) = Unit

    override suspend fun leaveGroup(groupId: String) = Unit

    override suspend fun leaveChannel(channelId: String) = Unit

    override suspend fun deleteChat(chatId: String) = Unit

    override suspend fun updateChatPreferences(chatId: String, isPinned: Boolean?, isMuted: Boolean?) = Unit

    /**
     * Returns the same fixed token and URL whatever `groupId` is passed.
     */
    override suspend fun createInviteLink(groupId: String): GroupInviteLink =
        GroupInviteLink("demo", "https://chat.example/join/demo")

    override suspend fun revokeInviteLink(groupId: String) = Unit

    /**
     * Joining, creating chats or groups and forwarding all need a server, so in demo mode they
     * throw instead of returning an id.
     */
    override suspend fun joinByLink(token: String): String = throw UnsupportedOperationException(UNSUPPORTED_DEMO)

    /**
     * Returns permissions built with the constructor's default values, for any group.
     */
    override suspend fun getGroupPermissions(groupId: String): GroupPermissions =
        GroupPermissions()

    override suspend fun updateGroupPermissions(groupId: String, permissions: GroupPermissions) = Unit

    override suspend fun muteGroupMember(groupId: String, userId: String, minutes: Int) = Unit

    override suspend fun getBlockedGroupMembers(groupId: String): List<GroupBlockedMember> = emptyList()

    override suspend fun blockGroupMember(groupId: String, userId: String) = Unit

    override suspend fun unblockGroupMember(groupId: String, userId: String) = Unit

    override suspend fun searchPublicGroups(query: String): List<PublicChatSearchResult> = emptyList()

    override suspend fun joinPublicGroup(groupId: String): String = throw UnsupportedOperationException(UNSUPPORTED_DEMO)

    override suspend fun createDirectChat(username: String): String = throw UnsupportedOperationException(UNSUPPORTED_DEMO)

    override suspend fun createDirectChatWithUser(userId: String): String =
        throw UnsupportedOperationException(UNSUPPORTED_DEMO)

    override suspend fun createGroup(
        name: String,
        memberIds: List<String>,
        avatarUrl: String,
        description: String?,
    ): String = throw UnsupportedOperationException(UNSUPPORTED_DEMO)

    override suspend fun createChannel(
        name: String,
        description: String,
        isPublic: Boolean,
        allowSelfSubscribe: Boolean,
        commentsEnabled: Boolean,
        avatarUrl: String,
        authorIds: List<String>,
    ): String = throw UnsupportedOperationException(UNSUPPORTED_DEMO)

    /**
     * Uploads through the shared stub and keeps only the resulting media URL.
     */
    override suspend fun uploadMedia(uri: Uri, mimeType: String, onProgress: (Float) -> Unit): String =
        uploader.uploadFile("", uri, mimeType, onProgress).mediaUrl

    /**
     * Uploads the file first and only then builds the message, so a failed upload throws before
     * any message exists. Progress callbacks come from the stub uploader.
     */
    override suspend fun sendAttachment(
        threadId: String,
        localUri: Uri,
        mimeType: String,
        text: String,
        clientRequestId: String,
        onProgress: (Float) -> Unit,
        replyToMessageId: String?,
        isRoundVideo: Boolean,
    ): ChatMessage {
        // `threadId` and the caller's progress callback go straight to the stub uploader.
        val uploaded = uploader.uploadFile(threadId, localUri, mimeType, onProgress)
        // The attachment's type and `mediaType` come from the uploader's result rather than from
        // the `mimeType` argument, and a null caption becomes empty text.
        return ChatMessage(
            id = UUID.randomUUID().toString(),
            clientRequestId = clientRequestId,
            senderId = "demo-me",
            senderName = "You",
            text = text.orEmpty(),
            timestamp = System.currentTimeMillis(),
            status = MessageStatus.Sent,
            isMine = true,
            replyToMessageId = replyToMessageId,
            attachment = MessageAttachment(
                type = attachmentTypeFromMime(uploaded.mediaType),
                url = uploaded.mediaUrl,
                mimeType = uploaded.mediaType,
                sizeBytes = uploaded.sizeBytes,
                fileName = uploaded.originalName,
                isRoundVideo = isRoundVideo,
            ),
        )
    }

    override suspend fun forwardMessage(targetChatId: String, originalMessageId: String): ChatMessage =
        throw UnsupportedOperationException(UNSUPPORTED_DEMO)

    override suspend fun sendAttachmentByUrl(
        threadId: String,
        mediaUrl: String,
        mimeType: String,
        fileName: String,
        text: String,
        clientRequestId: String,
    ): ChatMessage = throw UnsupportedOperationException(UNSUPPORTED_DEMO)

    /**
     * One stub uploader per repository instance, shared by `uploadMedia` and `sendAttachment`. It
     * is initialised when the instance is constructed, before any of those suspend methods can
     * run.
     */
    private val uploader = StubMediaUploadDataSource()

    /**
     * From here to the companion object, each override only forwards its arguments unchanged to
     * the `ChatRepository` interface's default implementation, so demo behaviour for these
     * features is whatever those defaults do.
     */
    override suspend fun addCustomSticker(assetUrl: String, format: String, width: Int, height: Int, emoji: String?) =
        super.addCustomSticker(assetUrl, format, width, height, emoji)

    override suspend fun banChannelCommenter(channelId: String, userId: String, reason: String, bannedUntil: String) =
        super.banChannelCommenter(channelId, userId, reason, bannedUntil)

    override suspend fun cancelScheduledMessage(messageId: String) =
        super.cancelScheduledMessage(messageId)

    @Throws(JSONException::class)
    override suspend fun closePoll(pollId: String) =
        super.closePoll(pollId)

    override suspend fun createChannelPostComment(
        channelId: String,
        postId: String,
        text: String,
        mediaUrl: String?,
        mediaType: String?,
        mediaName: String?,
        stickerId: String?,
        stickerPackId: String?,
    ) =
        super.createChannelPostComment(
            channelId, postId, text, mediaUrl, mediaType, mediaName, stickerId, stickerPackId,
        )

    override suspend fun createPoll(
        chatId: String,
        question: String,
        options: List<String>,
        allowsMultiple: Boolean,
        isAnonymous: Boolean,
        clientRequestId: String,
    ) =
        super.createPoll(chatId, question, options, allowsMultiple, isAnonymous, clientRequestId)

    override suspend fun decryptMessage(message: ChatMessage) =
        super.decryptMessage(message)

    override suspend fun deleteChannelComment(postId: String, commentId: String) =
        super.deleteChannelComment(postId, commentId)

    override suspend fun deleteOwnedSticker(stickerId: String) =
        super.deleteOwnedSticker(stickerId)

    override suspend fun editChannelComment(postId: String, commentId: String, text: String) =
        super.editChannelComment(postId, commentId, text)

    override suspend fun getChannelCommentBans(channelId: String) =
        super.getChannelCommentBans(channelId)

    override suspend fun getChannelCommentSettings(channelId: String) =
        super.getChannelCommentSettings(channelId)

    override suspend fun getChannelPostComments(channelId: String, postId: String) =
        super.getChannelPostComments(channelId, postId)

    override suspend fun getChannelPreview(publicHandle: String) =
        super.getChannelPreview(publicHandle)

    override suspend fun getChannelPreviewMessages(channelId: String) =
        super.getChannelPreviewMessages(channelId)

    override suspend fun getChannelStats(channelId: String) =
        super.getChannelStats(channelId)

    override suspend fun getFolders() =
        super.getFolders()

    override suspend fun getInviteLink(groupId: String) =
        super.getInviteLink(groupId)

    /**
     * Forwards to the interface default and does not consult `demoMessages`, unlike `getMessages`.
     */
    override suspend fun getMessagePage(
        threadId: String,
        limit: Int,
        beforeId: String?,
        afterId: String?,
        aroundId: String?,
        at: Long?,
    ) =
        super.getMessagePage(threadId, limit, beforeId, afterId, aroundId, at)

    override suspend fun getServiceEvents(threadId: String, limit: Long, beforeCreatedAtMs: Long) =
        super.getServiceEvents(threadId, limit, beforeCreatedAtMs)

    override suspend fun getStickerPack(packId: String) =
        super.getStickerPack(packId)

    override suspend fun getStickerPacks() =
        super.getStickerPacks()

    override suspend fun getUserStickerState() =
        super.getUserStickerState()

    override suspend fun importTelegramStickerPack(inputMode: String) =
        super.importTelegramStickerPack(inputMode)

    override suspend fun listScheduledMessages(chatId: String) =
        super.listScheduledMessages(chatId)

    override suspend fun listScheduledThread(chatId: String) =
        super.listScheduledThread(chatId)

    override suspend fun readVisibleMessages(chatId: String, messageIds: List<String>) =
        super.readVisibleMessages(chatId, messageIds)

    @Throws(JSONException::class)
    override suspend fun rescheduleMessage(messageId: String, scheduledAt: String) =
        super.rescheduleMessage(messageId, scheduledAt)

    override suspend fun saveFolders(folders: List<ChatFolder>) =
        super.saveFolders(folders)

    override suspend fun scheduleAttachment(
        threadId: String,
        localUri: Uri,
        mimeType: String,
        caption: String,
        scheduledAt: String,
        replyToMessageId: String?,
        isRoundVideo: Boolean,
    ) =
        super.scheduleAttachment(threadId, localUri, mimeType, caption, scheduledAt, replyToMessageId, isRoundVideo)

    override suspend fun scheduleMessage(threadId: String, text: String, scheduledAt: String, replyToMessageId: String?) =
        super.scheduleMessage(threadId, text, scheduledAt, replyToMessageId)

    override suspend fun scheduleSticker(threadId: String, sticker: Sticker, scheduledAt: String, replyToMessageId: String?) =
        super.scheduleSticker(threadId, sticker, scheduledAt, replyToMessageId)

    override suspend fun sendSticker(threadId: String, sticker: Sticker, clientRequestId: String, replyToMessageId: String?) =
        super.sendSticker(threadId, sticker, clientRequestId, replyToMessageId)

    override suspend fun setDisappearing(threadId: String, seconds: Int?) =
        super.setDisappearing(threadId, seconds)

    override suspend fun shareLocation(threadId: String, latitude: Double, longitude: Double, caption: String, clientMessageId: String) =
        super.shareLocation(threadId, latitude, longitude, caption, clientMessageId)

    override suspend fun subscribeToChannel(publicHandle: String) =
        super.subscribeToChannel(publicHandle)

    override suspend fun unbanChannelCommenter(userId: String, authorId: String) =
        super.unbanChannelCommenter(userId, authorId)

    override suspend fun updateChannelCommentSettings(channelId: String, settings: ChannelCommentSettings) =
        super.updateChannelCommentSettings(channelId, settings)

    @Throws(JSONException::class)
    override suspend fun updateUserStickerState(state: UserStickerState) =
        super.updateUserStickerState(state)

    @Throws(JSONException::class)
    override suspend fun votePoll(pollId: String, selectedOptionIds: List<String>) =
        super.votePoll(pollId, selectedOptionIds)

    /**
     * Holds the shared error text, the canned threads and the time helpers they are built from.
     * Being a companion, all of it is created once per class load.
     */
    private companion object {
        // This single message is thrown by every unsupported operation and by `setMessagePinned`
        // on an unknown id.
        const val UNSUPPORTED_DEMO = "Недоступно в демо-режиме."

        // Three canned threads keyed by id, each listed oldest first; `getMessages` relies on this
        // order when it uses `take` for the oldest and `takeLast` for the newest. Messages built
        // with the same `daysAgo(1)` land within milliseconds of each other, so their relative
        // order rests on list position.
        val demoMessages: Map<String, List<ChatMessage>> = mapOf(
            "demo-direct-alice" to listOf(
                ChatMessage("da-1", senderId = "demo-alice", senderName = "Alice Quinn",
                    text = "Hey, checking in on the Android shell build. Did you get a chance to test it?",
                    timestamp = daysAgo(1), status = MessageStatus.Read, isMine = false),
                ChatMessage("da-2", senderId = "demo-me", senderName = "You",
                    text = "Yes! Just ran through the auth flow. Looks solid.",
                    timestamp = daysAgo(1), status = MessageStatus.Read, isMine = true),
                ChatMessage("da-3", senderId = "demo-alice", senderName = "Alice Quinn",
                    text = "Nice. Did the deep link into the chat work correctly?",
                    timestamp = ago(minutes = 240), status = MessageStatus.Read, isMine = false),
                ChatMessage("da-4", senderId = "demo-me", senderName = "You",
                    text = "Deep link worked on dev, still testing stage.",
                    timestamp = ago(minutes = 120), status = MessageStatus.Read, isMine = true),
                ChatMessage("da-5", senderId = "demo-alice", senderName = "Alice Quinn",
                    text = "Can you check the latest Android shell build?",
                    timestamp = ago(minutes = 4), status = MessageStatus.Read, isMine = false),
            ),
            "demo-group-product" to listOf(
                ChatMessage("gp-1", senderId = "demo-max", senderName = "Max Rivera",
                    text = "Sprint retro notes are in the shared doc. Please add your comments by EOD.",
                    timestamp = daysAgo(2), status = MessageStatus.Read, isMine = false, isPinned = true),
                ChatMessage("gp-2", senderId = "demo-me", senderName = "You",
                    text = "Added my notes. Main thing is the CI pipeline latency.",
                    timestamp = daysAgo(2), status = MessageStatus.Read, isMine = true),
                ChatMessage("gp-3", senderId = "demo-olivia", senderName = "Olivia Hart",
                    text = "Agreed on CI. I'll bring it up with DevOps this week.",
                    timestamp = daysAgo(1), status = MessageStatus.Read, isMine = false),
                ChatMessage("gp-4", senderId = "demo-max", senderName = "Max Rivera",
                    text = "Also — next milestone scope is confirmed. 3 features for v2.5.",
                    timestamp = ago(minutes = 60), status = MessageStatus.Read, isMine = false),
                ChatMessage("gp-5", senderId = "demo-olivia", senderName = "Olivia Hart",
                    text = "I dropped the final QA checklist into the thread.",
                    timestamp = ago(minutes = 18), status = MessageStatus.Read, isMine = false),
            ),
            "demo-channel-updates" to listOf(
                ChatMessage("cu-1", senderId = "demo-me", senderName = "You",
                    text = "v2.3.1 patch deployed. Fixes the session restore crash on cold start.",
                    timestamp = daysAgo(3), status = MessageStatus.Read, isMine = true),
                ChatMessage("cu-2", senderId = "demo-me", senderName = "You",
                    text = "v2.4.0 is staged. Includes the new chat UI and push notification revamp.",
                    timestamp = daysAgo(1), status = MessageStatus.Read, isMine = true),
                ChatMessage("cu-3", senderId = "demo-me", senderName = "You",
                    text = "Dev build is ready for smoke testing.",
                    timestamp = ago(minutes = 120), status = MessageStatus.Read, isMine = true),
            ),
        )

        // Wall-clock milliseconds, read again on every call while the map is being built.
        private fun now() = System.currentTimeMillis()
        // Converts minutes to milliseconds before subtracting. Example: `ago(240)` is now minus
        // 14,400,000 ms.
        private fun ago(minutes: Long) = now() - minutes * 60_000L
        // Uses 86,400,000 ms per day. Example: `daysAgo(2)` is now minus 172,800,000 ms.
        private fun daysAgo(days: Long) = now() - days * 86_400_000L
    }
}
