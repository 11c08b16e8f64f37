/*
 * Declares the suspend contract the chat data layer uses to reach a remote service for direct
 * chats, groups, channels, messages, scheduled messages, reactions, channel comments, polls and
 * locations. It holds no state and the interface itself imposes no call order. Members without
 * bodies must be written by every implementation. Members with bodies are optional overrides, and
 * most of them throw UnsupportedOperationException, so callers that must work against any
 * implementation have to catch it. A few others quietly return empty or echoed values instead.
 */
package app.elsalor.messenger.data.chat.remote

import app.elsalor.messenger.core.common.model.ChannelCommentBan
import app.elsalor.messenger.core.common.model.ChannelCommentMutationResult
import app.elsalor.messenger.core.common.model.ChannelCommentSettings
import app.elsalor.messenger.core.common.model.ChannelCommentsResult
import app.elsalor.messenger.core.common.model.ChannelPreview
import app.elsalor.messenger.core.common.model.ChannelStats
import app.elsalor.messenger.core.common.model.ChatAdminAction
import app.elsalor.messenger.core.common.model.ChatServiceEvent
import app.elsalor.messenger.core.common.model.GroupBlockedMember
import app.elsalor.messenger.core.common.model.GroupInviteLink
import app.elsalor.messenger.core.common.model.GroupMember
import app.elsalor.messenger.core.common.model.GroupPermissions
import app.elsalor.messenger.core.common.model.Poll
import app.elsalor.messenger.core.common.model.PublicChatSearchResult
import app.elsalor.messenger.data.chat.model.RemoteChatMessage
import app.elsalor.messenger.data.chat.model.RemoteScheduledMessage
import java.io.IOException
import org.json.JSONException

/**
 * Every member is a suspend function, so each call has to run inside a coroutine.
 */
interface ChatRemoteDataSource {
    suspend fun createDirectChat(username: String): String

    @Throws(IOException::class, JSONException::class)
    suspend fun createDirectChatWithUser(userId: String): String

    /**
     * authorIds defaults to an empty list, so callers may leave it out, while every other argument
     * must be given.
     */
    suspend fun createChannel(
        name: String,
        description: String,
        isPublic: Boolean,
        allowSelfSubscribe: Boolean,
        commentsEnabled: Boolean,
        avatarUrl: String,
        authorIds: List<String> = emptyList(),
    ): String

    /**
     * The default throws instead of returning a value, so an implementation that does not override
     * it fails at the call site rather than silently doing nothing.
     */
    suspend fun subscribeToChannel(channelId: String): String =
        throw UnsupportedOperationException("Channel subscription is not available.")

    suspend fun searchPublicGroups(query: String): List<PublicChatSearchResult>

    suspend fun joinPublicGroup(groupId: String): String

    suspend fun createGroup(
        name: String,
        memberIds: List<String>,
        avatarUrl: String,
        description: String? = null,
    ): String

    /**
     * limit defaults to 50 and both Long bounds default to null. This takes time-like bounds,
     * while getMessagePage below takes message-ID cursors.
     */
    suspend fun getMessages(
        chatId: String,
        limit: Int = 50,
        before: Long? = null,
        after: Long? = null
    ): List<RemoteChatMessage>

    /**
     * None of the cursor parameters has a default, so every caller must pass all of beforeId,
     * afterId, aroundId and at, even when they are null. The default throws "Cursor history
     * unavailable".
     */
    suspend fun getMessagePage(
        chatId: String,
        limit: Int,
        beforeId: String?,
        afterId: String?,
        aroundId: String?,
        at: Long?,
    ): RemoteMessagePage = throw UnsupportedOperationException("Cursor history unavailable")

    suspend fun getPinnedMessages(chatId: String): List<RemoteChatMessage>

    @Throws(JSONException::class)
    suspend fun setMessagePinned(messageId: String, isPinned: Boolean): RemoteChatMessage

    /**
     * Unlike the throwing defaults, this returns an empty list, so a caller cannot tell "no events
     * between since and until" from "not implemented".
     */
    suspend fun getServiceEvents(chatId: String, since: Long, until: Long): List<ChatServiceEvent> = emptyList()

    /**
     * Yields an Int from the implementation. The default throws instead of returning 0.
     */
    suspend fun readVisibleMessages(chatId: String, messageIds: List<String>): Int =
        throw UnsupportedOperationException("Read confirmation unavailable")

    /**
     * clientRequestId is mandatory here. text stays required even when encryptedText and iv are
     * supplied.
     */
    suspend fun sendMessage(
        chatId: String,
        text: String,
        clientRequestId: String,
        replyToMessageId: String? = null,
        encryptedText: String? = null,
        iv: String? = null,
    ): RemoteChatMessage

    /**
     * There is no encryptedText parameter, only iv, and isRoundVideo defaults to false.
     */
    suspend fun sendAttachment(
        chatId: String,
        text: String,
        mediaUrl: String,
        mediaType: String,
        mediaName: String,
        clientRequestId: String,
        replyToMessageId: String? = null,
        isRoundVideo: Boolean = false,
        iv: String? = null,
    ): RemoteChatMessage

    suspend fun sendStickerMessage(
        chatId: String,
        stickerId: String,
        packId: String,
        clientRequestId: String,
        replyToMessageId: String? = null,
    ): RemoteChatMessage = throw UnsupportedOperationException("Sticker messages not supported.")

    /**
     * scheduledAt is a String, unlike the Long bounds of getMessages. Every field except chatId,
     * scheduledAt and text is optional, including clientRequestId, which sendMessage requires.
     */
    suspend fun scheduleMessage(
        chatId: String,
        scheduledAt: String,
        text: String,
        encryptedText: String? = null,
        iv: String? = null,
        mediaUrl: String? = null,
        mediaType: String? = null,
        mediaName: String? = null,
        stickerId: String? = null,
        packId: String? = null,
        replyToMessageId: String? = null,
        clientRequestId: String? = null,
    ): String

    suspend fun listScheduledMessages(chatId: String): List<RemoteScheduledMessage>

    suspend fun listScheduledThreadMessages(chatId: String): List<RemoteChatMessage>

    suspend fun cancelScheduledMessage(id: String)

    @Throws(JSONException::class)
    suspend fun rescheduleMessage(id: String, scheduledAt: String)

    suspend fun deleteMessage(messageId: String)

    suspend fun editMessage(
        messageId: String,
        text: String,
        iv: String? = null,
    ): RemoteChatMessage

    suspend fun getDisabledReactionEmojis(chatId: String): List<String> = emptyList()

    /**
     * The default echoes its argument: passing ["x"] returns ["x"] without anything being stored.
     * A caller therefore cannot tell an unimplemented setter from a successful one.
     */
    suspend fun setDisabledReactionEmojis(chatId: String, disabledEmojis: List<String>): List<String> = disabledEmojis

    @Throws(JSONException::class)
    suspend fun toggleReaction(messageId: String, emoji: String)

    @Throws(JSONException::class)
    suspend fun forwardMessage(
        targetChatId: String,
        originalMessageId: String,
        clientRequestId: String,
    ): RemoteChatMessage

    suspend fun deleteChat(chatId: String)

    suspend fun getGroupMembers(groupId: String): List<GroupMember>

    suspend fun getGroupPermissions(groupId: String): GroupPermissions

    suspend fun updateGroupPermissions(groupId: String, permissions: GroupPermissions)

    /**
     * limit defaults to 50, the same default as getMessages.
     */
    suspend fun getGroupRecentActions(groupId: String, limit: Int = 50): List<ChatAdminAction>

    suspend fun getInviteLink(groupId: String): GroupInviteLink

    suspend fun createInviteLink(groupId: String): GroupInviteLink

    suspend fun revokeInviteLink(groupId: String)

    suspend fun joinByLink(token: String): String

    /**
     * name and avatarUrl are required on every call. The remaining fields are nullable and default
     * to null.
     */
    suspend fun updateGroup(
        groupId: String,
        name: String,
        avatarUrl: String,
        description: String? = null,
        username: String? = null,
        isPublic: Boolean? = null,
        allowSelfSubscribe: Boolean? = null,
    )

    suspend fun addGroupMember(groupId: String, userId: String)

    suspend fun removeGroupMember(groupId: String, userId: String)

    suspend fun setGroupMemberAdmin(groupId: String, userId: String, isAdmin: Boolean)

    /**
     * minutes is a plain Int, and this declaration enforces no range on it.
     */
    suspend fun muteGroupMember(groupId: String, userId: String, minutes: Int)

    suspend fun blockGroupMember(groupId: String, userId: String)

    suspend fun unblockGroupMember(groupId: String, userId: String)

    suspend fun getBlockedGroupMembers(groupId: String): List<GroupBlockedMember>

    suspend fun leaveGroup(groupId: String)

    /**
     * The channel preview, stats and comment members that follow all throw by default, up to and
     * including unbanChannelCommenter. An implementation can therefore skip channel comment
     * support entirely.
     */
    suspend fun getChannelPreview(channelId: String): ChannelPreview =
        throw UnsupportedOperationException("Предпросмотр канала недоступен.")

    suspend fun getChannelStats(channelId: String): ChannelStats =
        throw UnsupportedOperationException("Channel stats are not available.")

    suspend fun getChannelPreviewMessages(channelId: String): List<RemoteChatMessage> =
        throw UnsupportedOperationException("Channel preview messages are not available.")

    suspend fun getChannelPostComments(channelId: String, postId: String): ChannelCommentsResult =
        throw UnsupportedOperationException("Channel comments are not available.")

    suspend fun createChannelPostComment(
        channelId: String,
        postId: String,
        text: String,
        mediaUrl: String? = null,
        mediaType: String? = null,
        mediaName: String? = null,
        stickerId: String? = null,
        stickerPackId: String? = null,
    ): ChannelCommentMutationResult = throw UnsupportedOperationException("Channel comments are not available.")

    suspend fun editChannelComment(
        channelId: String,
        commentId: String,
        text: String,
    ): ChannelCommentMutationResult = throw UnsupportedOperationException("Channel comments are not available.")

    /**
     * Yields an Int rather than a mutation result, unlike the create and edit comment calls.
     */
    suspend fun deleteChannelComment(channelId: String, commentId: String): Int =
        throw UnsupportedOperationException("Channel comments are not available.")

    suspend fun getChannelCommentSettings(channelId: String): ChannelCommentSettings =
        throw UnsupportedOperationException("Channel comment settings are not available.")

    suspend fun updateChannelCommentSettings(
        channelId: String,
        settings: ChannelCommentSettings,
    ): ChannelCommentSettings = throw UnsupportedOperationException("Channel comment settings are not available.")

    suspend fun getChannelCommentBans(channelId: String): List<ChannelCommentBan> =
        throw UnsupportedOperationException("Channel comment bans are not available.")

    /**
     * reason and bannedUntil are nullable but have no default, so each must be passed explicitly.
     * bannedUntil is a String, not a number.
     */
    suspend fun banChannelCommenter(
        channelId: String,
        userId: String,
        reason: String?,
        bannedUntil: String?,
    ): ChannelCommentBan = throw UnsupportedOperationException("Channel comment bans are not available.")

    /**
     * The explicit Unit return type is needed here. Without it, an expression body of throw would
     * infer Nothing as the return type.
     */
    suspend fun unbanChannelCommenter(channelId: String, userId: String): Unit =
        throw UnsupportedOperationException("Channel comment bans are not available.")

    /**
     * Unlike the channel members around it, this is abstract, so every implementation must provide
     * it.
     */
    suspend fun leaveChannel(channelId: String)

    /**
     * Both flags are nullable with no default, so each can be passed as null independently of the
     * other.
     */
    @Throws(JSONException::class)
    suspend fun updateChatPreferences(chatId: String, isPinned: Boolean?, isMuted: Boolean?)

    /**
     * ttlSeconds is a nullable Int, so null is a distinct value a caller can send.
     */
    suspend fun setDisappearing(chatId: String, ttlSeconds: Int?)

    /**
     * The poll and location defaults throw UnsupportedOperationException with no message, so the
     * caught exception's message is null.
     */
    suspend fun createPoll(chatId: String, question: String, options: List<String>, allowsMultiple: Boolean, isAnonymous: Boolean, clientRequestId: String): RemoteChatMessage =
        throw UnsupportedOperationException()

    /**
     * optionIds is a list, so several options can be sent in one call. The result is a Poll rather
     * than a message.
     */
    @Throws(JSONException::class)
    suspend fun votePoll(pollId: String, optionIds: List<String>): Poll =
        throw UnsupportedOperationException()

    @Throws(JSONException::class)
    suspend fun closePoll(pollId: String): Poll =
        throw UnsupportedOperationException()

    suspend fun shareLocation(chatId: String, lat: Double, lng: Double, label: String?, clientRequestId: String): RemoteChatMessage =
        throw UnsupportedOperationException()
}
