/*
 * Serves the chat repository contract from fixed in-memory data rather than a backend. Reads come
 * from two companion-object collections: mockChats for the chat list, and mockMessages keyed by
 * the same chat ids, so getChat, getMessages, getPinnedMessages and getSharedContent all read the
 * one map. Writes never change that data. Send, edit and attachment calls build a new ChatMessage
 * and return it, many management calls return Unit or empty defaults, and the rest throw
 * UnsupportedOperationException. Upload calls simulate progress by delaying between callbacks.
 */
package app.elsalor.messenger.core.common.repository

import android.net.Uri
import app.elsalor.messenger.core.common.model.AppEnvironment
import app.elsalor.messenger.core.common.model.ChatAdminAction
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
import java.util.UUID
import kotlinx.coroutines.delay

/**
 * In-memory demo implementation backed by mock chats and messages.
 */
class ChatRepositoryImpl(private val environment: AppEnvironment) : ChatRepository {

    /**
     * Holds the shared data for every instance of the repository, built once when the companion is
     * first accessed.
     */
    private companion object {
        @Deprecated("Mock data only")
        const val CURRENT_USER_ID = "me"

        @Deprecated("Mock data only")
        const val CURRENT_USER_NAME = "You"

        /**
         * This is a getter, so each use takes a fresh clock reading instead of one stored value.
         */
        private val now: Long
            get() = System.currentTimeMillis()

        /**
         * Minutes are converted to milliseconds before subtracting, so ago(180) is now minus
         * 10,800,000 ms.
         */
        private fun ago(minutes: Long) = now - minutes * 60_000
        /**
         * Uses 86,400,000 ms per day, so daysAgo(3) is now minus 259,200,000 ms.
         */
        private fun daysAgo(days: Long) = now - days * 86_400_000

        /**
         * Ids "1" to "4" match the keys of mockMessages. getChat searches this list by id and
         * returns null for any other id.
         */
        val mockChats = listOf(
            ChatItem(
                "1",
                "Alice",
                "Hey, are you coming tonight?",
                "2 min ago",
                3,
                true,
                null
            ),
            ChatItem(
                "2",
                "Team Android",
                "Build passed ✓",
                "Yesterday",
                0,
                false,
                lastMessageSender = "Bob"
            ),
            ChatItem(
                "3",
                "Bob",
                "Thanks!",
                "Monday",
                1,
                false,
                null
            ),
            ChatItem(
                "4",
                "Carol",
                "See you at the standup!",
                "Tuesday",
                0,
                true,
                null
            )
        )

        /**
         * Built once when the companion initializes, so every timestamp is fixed relative to that
         * moment and does not move with later calls. Each list runs from oldest to newest, which
         * getMessages relies on when it takes from the front or the back.
         */
        val mockMessages = mapOf(
            "1" to listOf(
                ChatMessage(
                    "1-1",
                    null,
                    "alice",
                    "Alice",
                    "Hey! Are you coming tonight?",
                    daysAgo(1),
                    MessageStatus.Read,
                    false
                ),
                ChatMessage(
                    "1-2",
                    null,
                    CURRENT_USER_ID,
                    CURRENT_USER_NAME,
                    "Yes! What time?",
                    ago(180),
                    MessageStatus.Read,
                    true
                ),
                ChatMessage(
                    "1-3",
                    null,
                    "alice",
                    "Alice",
                    "Around 8pm, at the usual place.",
                    ago(120),
                    MessageStatus.Read,
                    false
                ),
                ChatMessage(
                    "1-4",
                    null,
                    CURRENT_USER_ID,
                    CURRENT_USER_NAME,
                    "Perfect, see you there!",
                    ago(2),
                    MessageStatus.Delivered,
                    true
                )
            ),
            "2" to listOf(
                ChatMessage(
                    "2-1",
                    null,
                    "bob",
                    "Bob",
                    "PR is up for review. Feature/chat-screen.",
                    daysAgo(1),
                    MessageStatus.Read,
                    false
                ),
                ChatMessage(
                    "2-2",
                    null,
                    CURRENT_USER_ID,
                    CURRENT_USER_NAME,
                    "On it, will review in 30 min.",
                    ago(480),
                    MessageStatus.Read,
                    true
                ),
                ChatMessage(
                    "2-3",
                    null,
                    "bob",
                    "Bob",
                    "Build passed ✓",
                    ago(60),
                    MessageStatus.Read,
                    false
                )
            ),
            "3" to listOf(
                ChatMessage(
                    "3-1",
                    null,
                    CURRENT_USER_ID,
                    CURRENT_USER_NAME,
                    "Hey Bob, sent over the docs.",
                    daysAgo(3),
                    MessageStatus.Read,
                    true
                ),
                ChatMessage(
                    "3-2",
                    null,
                    "bob",
                    "Bob",
                    "Thanks!",
                    daysAgo(3),
                    MessageStatus.Read,
                    false
                )
            ),
            "4" to listOf(
                ChatMessage(
                    "4-1",
                    null,
                    "carol",
                    "Carol",
                    "Don't forget the standup at 10!",
                    daysAgo(2),
                    MessageStatus.Read,
                    false
                ),
                ChatMessage(
                    "4-2",
                    null,
                    CURRENT_USER_ID,
                    CURRENT_USER_NAME,
                    "See you at the standup!",
                    daysAgo(2),
                    MessageStatus.Read,
                    true
                )
            )
        )
    }

    /**
     * Returns the same list on every call; nothing in this class adds or removes chats.
     */
    override suspend fun getChats(): List<ChatItem> = mockChats

    override suspend fun getChat(threadId: String): ChatItem? =
        mockChats.firstOrNull { it.id == threadId }

    override suspend fun getMessages(
        threadId: String,
        limit: Int,
        before: Long?,
        after: Long?
    ): List<ChatMessage> {
        // An unknown thread id gives an empty list, so every later step returns empty rather than
        // failing.
        var messages = mockMessages[threadId].orEmpty()
        // When both bounds are given, before wins and after is ignored. Both bounds are exclusive,
        // so a message exactly at the bound is dropped.
        messages = when {
            before != null -> messages.filter { it.timestamp < before }
            after != null -> messages.filter { it.timestamp > after }
            else -> messages
        }
        // Paging forward keeps the oldest messages after the bound; otherwise the newest ones are
        // kept. For thread "1" with limit 2 and no bounds, the result is 1-3 and 1-4. With after =
        // ago(200), messages 1-2, 1-3 and 1-4 pass the filter and take keeps 1-2 and 1-3. A limit
        // of zero gives an empty list.
        return if (after != null) {
            messages.take(limit)
        } else {
            messages.takeLast(limit)
        }
    }

    /**
     * Filters the stored lists directly. setMessagePinned only returns a copy, so this result
     * stays the same from call to call.
     */
    override suspend fun getPinnedMessages(threadId: String): List<ChatMessage> {
        return mockMessages[threadId].orEmpty().filter { it.isPinned }
    }

    override suspend fun getSharedContent(threadId: String): ChatSharedContent {
        // Hands the thread's messages to toChatSharedContent. An unknown thread passes an empty
        // list.
        return mockMessages[threadId].orEmpty().toChatSharedContent()
    }

    /**
     * Builds a new outgoing message with a random UUID id, the caller's clientRequestId and status
     * Sending. It is not added to mockMessages, so a later getMessages will not include it.
     */
    override suspend fun sendMessage(
        threadId: String,
        text: String,
        clientRequestId: String?,
        replyToMessageId: String?
    ): ChatMessage =
        ChatMessage(
            id = UUID.randomUUID().toString(),
            clientMessageId = clientRequestId,
            chatId = CURRENT_USER_ID,
            senderName = CURRENT_USER_NAME,
            text = text,
            timestamp = System.currentTimeMillis(),
            status = MessageStatus.Sending,
            isOutgoing = true,
            replyTo = replyToMessageId
        )

    /**
     * Returns a new message that carries the given id, isEdited set, a fresh timestamp and no
     * clientMessageId. The id is not checked against the stored messages, and they stay unchanged.
     */
    override suspend fun editMessage(messageId: String, text: String): ChatMessage =
        ChatMessage(
            id = messageId,
            clientMessageId = null,
            chatId = CURRENT_USER_ID,
            senderName = CURRENT_USER_NAME,
            text = text,
            timestamp = System.currentTimeMillis(),
            status = MessageStatus.Sent,
            isOutgoing = true,
            isEdited = true
        )

    /**
     * Does nothing; the stored lists are immutable and keep the message.
     */
    override suspend fun deleteMessage(messageId: String) = Unit

    /**
     * Searches every thread's messages, which works because ids carry a thread prefix and are
     * unique across threads. A match comes back as a copy with the new flag. An unknown id throws
     * UnsupportedOperationException.
     */
    override suspend fun setMessagePinned(
        messageId: String,
        isPinned: Boolean
    ): ChatMessage = mockMessages.values.flatten()
        .firstOrNull { it.id == messageId }
        ?.copy(isPinned = isPinned)
        ?: throw UnsupportedOperationException("Недоступно в демо-режиме.")

    override suspend fun toggleReaction(messageId: String, emoji: String) = Unit

    /**
     * Always empty, whatever was passed to setDisabledReactionEmojis.
     */
    override suspend fun getDisabledReactionEmojis(chatId: String): List<String> = emptyList()

    /**
     * Echoes the input back without storing it, so a later getDisabledReactionEmojis still returns
     * an empty list.
     */
    override suspend fun setDisabledReactionEmojis(chatId: String, disabledEmojis: List<String>): List<String> =
        disabledEmojis

    /**
     * This and the other create, join and invite calls below always throw
     * UnsupportedOperationException, so callers must handle that exception.
     */
    override suspend fun createDirectChat(username: String): String = throw UnsupportedOperationException(
        "Недоступно в демо-режиме."
    )

    override suspend fun createDirectChatWithUser(userId: String): String = throw UnsupportedOperationException(
        "Недоступно в демо-режиме."
    )

    override suspend fun createGroup(
        name: String,
        memberIds: List<String>,
        avatarUrl: String,
        description: String
    ): String = throw UnsupportedOperationException(
        "Недоступно в демо-режиме."
    )

    override suspend fun createChannel(
        name: String,
        description: String,
        isPublic: Boolean,
        allowSelfSubscribe: Boolean,
        commentsEnabled: Boolean,
        avatarUrl: String,
        authorIds: List<String>
    ): String = throw UnsupportedOperationException(
        "Недоступно в демо-режиме."
    )

    /**
     * Group reads in this section return empty lists or defaults, and group writes return Unit and
     * keep nothing.
     */
    override suspend fun getGroupMembers(groupId: String) = emptyList<GroupMember>()

    override suspend fun getGroupRecentActions(groupId: String, limit: Int) = emptyList<ChatAdminAction>()

    override suspend fun addGroupMember(groupId: String, userId: String) = Unit

    override suspend fun removeGroupMember(groupId: String, userId: String) = Unit

    override suspend fun setGroupMemberAdmin(groupId: String, userId: String, isAdmin: Boolean) = Unit

    override suspend fun updateGroup(
        groupId: String,
        name: String,
        avatarUrl: String,
        description: String,
        username: String,
        isPublic: Boolean?,
        allowSelfSubscribe: Boolean?
    ) = Unit

    override suspend fun leaveGroup(groupId: String) = Unit

    override suspend fun leaveChannel(channelId: String) = Unit

    override suspend fun deleteChat(chatId: String) = Unit

    override suspend fun updateChatPreferences(chatId: String, isPinned: Boolean?, isMuted: Boolean?) = Unit

    override suspend fun createInviteLink(groupId: String): GroupInviteLink = throw UnsupportedOperationException(
        "Недоступно в демо-режиме."
    )

    override suspend fun revokeInviteLink(groupId: String) = Unit

    override suspend fun joinByLink(token: String): String = throw UnsupportedOperationException(
        "Недоступно в демо-режиме."
    )

    /**
     * Always returns the default GroupPermissions, since updateGroupPermissions stores nothing.
     */
    override suspend fun getGroupPermissions(groupId: String) = GroupPermissions()

    override suspend fun updateGroupPermissions(groupId: String, permissions: GroupPermissions) = Unit

    override suspend fun muteGroupMember(groupId: String, userId: String, minutes: Int) = Unit

    override suspend fun getBlockedGroupMembers(groupId: String) = emptyList<GroupBlockedMember>()

    override suspend fun blockGroupMember(groupId: String, userId: String) = Unit

    override suspend fun unblockGroupMember(groupId: String, userId: String) = Unit

    override suspend fun searchPublicGroups(query: String): List<PublicChatSearchResult> = emptyList()

    override suspend fun joinPublicGroup(groupId: String): String = throw UnsupportedOperationException(
        "Недоступно в демо-режиме."
    )

    /**
     * Always throws, even when originalMessageId exists in the mock data.
     */
    override suspend fun forwardMessage(targetChatId: String, originalMessageId: String): ChatMessage =
        throw UnsupportedOperationException(
            "Недоступно в демо-режиме."
        )

    override suspend fun sendAttachmentByUrl(
        threadId: String,
        mediaUrl: String,
        mimeType: String,
        fileName: String,
        text: String?,
        clientRequestId: String
    ): ChatMessage = throw UnsupportedOperationException("Недоступно в демо-режиме.")

    /**
     * Reports progress 0.2, 0.4, 0.6, 0.8 and 1.0, each after a 150 ms delay, about 750 ms in all.
     * onProgress is called in the caller's coroutine context. The returned URL gets a new random UUID on each
     * call and does not depend on uri.
     */
    override suspend fun uploadMedia(uri: Uri, mimeType: String, onProgress: (Float) -> Unit): String {
        for (i in 1..5) {
            delay(150)
            onProgress(i / 5f)
        }
        return "https://cdn.demo.example/media/${UUID.randomUUID()}"
    }

    override suspend fun sendAttachment(
        threadId: String,
        localUri: Uri,
        mimeType: String,
        text: String?,
        clientRequestId: String,
        onProgress: (Float) -> Unit,
        replyToMessageId: String?,
        isRoundVideo: Boolean
    ): ChatMessage {
        // Follows the same five-step progress pattern with 200 ms delays, about one second in all.
        // The last callback reports 1.0 before the message is built.
        for (i in 1..5) {
            delay(200)
            onProgress(i / 5f)
        }
        // The attachment type is derived only from mimeType. The file name below falls back to an
        // empty string when the URI has no last path segment.
        val type = attachmentTypeFromMime(mimeType)
        // Size is unknown in demo mode, hence -1.
        val attachment = MessageAttachment(
            type,
            "https://cdn.demo.example/media/${UUID.randomUUID()}",
            mimeType,
            -1L,
            localUri.lastPathSegment.orEmpty(),
            isRoundVideo,
        )
        // Status is Sent here, unlike the Sending status from sendMessage. A null text becomes
        // empty. The attachment URL is freshly generated and unrelated to any uploadMedia result.
        return ChatMessage(
            id = UUID.randomUUID().toString(),
            clientMessageId = clientRequestId,
            chatId = CURRENT_USER_ID,
            senderName = CURRENT_USER_NAME,
            text = text.orEmpty(),
            timestamp = System.currentTimeMillis(),
            status = MessageStatus.Sent,
            isOutgoing = true,
            attachment = attachment,
            replyTo = replyToMessageId,
        )
    }
}
