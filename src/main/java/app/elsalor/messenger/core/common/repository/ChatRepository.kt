/*
 * Declares the contract for chat data: loading chats, folders and messages; sending text,
 * attachments, stickers, locations and polls; and managing groups, channels, comments, scheduled
 * messages and stickers. Every member is a suspend function, so callers run it inside a coroutine.
 * Members without a body must be implemented. Members with a body either return a neutral value or
 * their input, do nothing, or throw UnsupportedOperationException, so callers of the throwing ones
 * must handle that exception when an implementation does not override them. getMessagePage is the
 * only default with real logic: it pages in memory over the full result of getMessages.
 */
package app.elsalor.messenger.core.common.repository

import android.net.Uri
import app.elsalor.messenger.core.common.model.ChannelCommentBan
import app.elsalor.messenger.core.common.model.ChannelCommentMutationResult
import app.elsalor.messenger.core.common.model.ChannelCommentSettings
import app.elsalor.messenger.core.common.model.ChannelCommentsResult
import app.elsalor.messenger.core.common.model.ChannelPreview
import app.elsalor.messenger.core.common.model.ChannelStats
import app.elsalor.messenger.core.common.model.ChatAdminAction
import app.elsalor.messenger.core.common.model.ChatFolder
import app.elsalor.messenger.core.common.model.ChatFolderSet
import app.elsalor.messenger.core.common.model.ChatItem
import app.elsalor.messenger.core.common.model.ChatMessage
import app.elsalor.messenger.core.common.model.ChatMessagePage
import app.elsalor.messenger.core.common.model.ChatServiceEvent
import app.elsalor.messenger.core.common.model.ChatSharedContent
import app.elsalor.messenger.core.common.model.GroupBlockedMember
import app.elsalor.messenger.core.common.model.GroupInviteLink
import app.elsalor.messenger.core.common.model.GroupMember
import app.elsalor.messenger.core.common.model.GroupPermissions
import app.elsalor.messenger.core.common.model.Poll
import app.elsalor.messenger.core.common.model.PublicChatSearchResult
import app.elsalor.messenger.core.common.model.ScheduledMessage
import app.elsalor.messenger.core.common.model.Sticker
import app.elsalor.messenger.core.common.model.StickerPack
import app.elsalor.messenger.core.common.model.UserStickerState
import java.io.IOException
import org.json.JSONException

interface ChatRepository {
    suspend fun getChats(): List<ChatItem>
    /**
     * The result is nullable, so callers must handle a thread that yields no ChatItem.
     */
    suspend fun getChat(threadId: String): ChatItem?
    suspend fun getFolders(): ChatFolderSet = ChatFolderSet()
    /**
     * The default echoes the given list without storing it, so a later getFolders on the same
     * default still returns a default-constructed ChatFolderSet, not the saved folders.
     */
    suspend fun saveFolders(folders: List<ChatFolder>): List<ChatFolder> = folders
    /**
     * The default getMessagePage calls this with limit Int.MAX_VALUE and no before or after bound
     * and treats the result as the whole thread. An implementation that caps limit makes that
     * fallback page over only part of the thread.
     */
    suspend fun getMessages(threadId: String, limit: Int = 50, before: Long? = null, after: Long? = null): List<ChatMessage>
    /**
     * Picks one cursor. beforeId wins over all others; otherwise afterId, then aroundId, then at
     * are tried in that order. With no cursor, the newest limit messages are returned. Lower
     * indices count as older, since hasOlder is true whenever the page does not start at index 0.
     */
    suspend fun getMessagePage(
        threadId: String,
        limit: Int = 50,
        beforeId: String? = null,
        afterId: String? = null,
        aroundId: String? = null,
        at: Long? = null
    ): ChatMessagePage {
        // This fallback loads the whole thread (limit Int.MAX_VALUE) and pages in memory, so its
        // cost grows with thread length.
        val allMessages = getMessages(threadId, limit = Int.MAX_VALUE)
        // Despite its name, this is the page's start index when beforeId is null. With 200
        // messages, limit 50 and no cursor, it is 200 - 50 = 150, giving the page 150..199.
        val endIndex = when {
            // The page starts just past the matched message: a match at index 10 gives 11..60. An
            // unknown id gives -1, which maps to 0, the oldest messages.
            afterId != null -> allMessages.indexOfFirst { it.id == afterId }.let { if (it < 0) 0 else it + 1 }
            // Centres the page on the match: index 100 with limit 50 starts at 100 - 25 = 75,
            // giving 75..124. An unknown id gives -1 - 25, which is clamped to 0.
            aroundId != null -> allMessages.indexOfFirst { it.id == aroundId }.let { (it - limit / 2).coerceAtLeast(0) }
            // The page starts at the first message stamped at or after at, found in the full
            // list so that older messages still count.
            at != null -> allMessages.indexOfFirst { it.timestamp >= at }.takeIf { it >= 0 } ?: allMessages.size
            else -> (allMessages.size - limit).coerceAtLeast(0)
        }
        // The slice ends at the marker, so the marker itself is excluded. An unknown id gives -1,
        // which is clamped to 0, so the slice and the page are empty.
        val sliceEndExclusive = beforeId?.let { marker ->
            allMessages.indexOfFirst { it.id == marker }.let { it.coerceAtLeast(0) }
        } ?: allMessages.size
        // With beforeId at index 80 in 200 messages and limit 50, the start is 30 and the page is
        // 30..79. hasOlder is true, and hasNewer is 80 < 200, also true. afterId, aroundId and at
        // are ignored on this path.
        val startIndex = if (beforeId != null) {
            (sliceEndExclusive - limit).coerceAtLeast(0)
        } else {
            endIndex
        }
        // Both bounds are clamped to sliceEndExclusive, so subList never gets a start past its
        // end. When at matches nothing, the start equals the list size and the page is empty.
        val page = allMessages.subList(
            startIndex.coerceAtMost(sliceEndExclusive),
            (startIndex + limit).coerceAtMost(sliceEndExclusive)
        )
        // hasNewer compares the page end with the full list size. In the 70..119
        // example, 70 + 50 = 120 is not below 120, so hasNewer is false.
        return ChatMessagePage(
            messages = page,
            hasOlder = startIndex > 0,
            hasNewer = (startIndex + limit).coerceAtMost(sliceEndExclusive) < allMessages.size
        )
    }
    suspend fun sendMessage(threadId: String, text: String, clientRequestId: String, replyToMessageId: String? = null): ChatMessage
    /**
     * Takes a local Uri and reports progress through onProgress. The by-URL variant below takes an
     * already hosted mediaUrl and has no progress callback, reply target or round-video flag.
     */
    suspend fun sendAttachment(
        threadId: String,
        localUri: Uri,
        mimeType: String,
        text: String,
        clientRequestId: String,
        onProgress: (Float) -> Unit,
        replyToMessageId: String? = null,
        isRoundVideo: Boolean = false
    ): ChatMessage
    suspend fun sendAttachmentByUrl(
        threadId: String,
        mediaUrl: String,
        mimeType: String,
        fileName: String,
        text: String,
        clientRequestId: String
    ): ChatMessage
    /**
     * Like sendAttachment it reports progress, but it returns only a String and no ChatMessage.
     */
    suspend fun uploadMedia(uri: Uri, mimeType: String, onProgress: (Float) -> Unit): String
    suspend fun createDirectChat(username: String): String
    @Throws(IOException::class, JSONException::class)
    suspend fun createDirectChatWithUser(userId: String): String
    /**
     * avatarUrl must always be passed, while description defaults to null.
     */
    suspend fun createGroup(
        name: String,
        memberIds: List<String>,
        avatarUrl: String,
        description: String? = null
    ): String
    /**
     * name and avatarUrl are always required; the five nullable arguments default to null when
     * left out.
     */
    suspend fun updateGroup(
        groupId: String,
        name: String,
        avatarUrl: String,
        description: String? = null,
        username: String? = null,
        isPublic: Boolean? = null,
        allowSelfSubscribe: Boolean? = null
    )
    suspend fun getGroupMembers(groupId: String): List<GroupMember>
    suspend fun getBlockedGroupMembers(groupId: String): List<GroupBlockedMember>
    suspend fun blockGroupMember(groupId: String, userId: String)
    suspend fun unblockGroupMember(groupId: String, userId: String)
    suspend fun addGroupMember(groupId: String, userId: String)
    suspend fun setGroupMemberAdmin(groupId: String, userId: String, isAdmin: Boolean)
    suspend fun removeGroupMember(groupId: String, userId: String)
    suspend fun muteGroupMember(groupId: String, userId: String, minutes: Int)
    suspend fun getGroupPermissions(groupId: String): GroupPermissions
    /**
     * Takes a whole GroupPermissions value, the same type getGroupPermissions returns.
     */
    suspend fun updateGroupPermissions(groupId: String, permissions: GroupPermissions)
    /**
     * limit defaults to 50, the same default used for message loading.
     */
    suspend fun getGroupRecentActions(groupId: String, limit: Int = 50): List<ChatAdminAction>
    /**
     * The default returns null, so without an override every group looks as if it has no link.
     * createInviteLink and revokeInviteLink have no default.
     */
    suspend fun getInviteLink(groupId: String): GroupInviteLink? = null
    suspend fun createInviteLink(groupId: String): GroupInviteLink
    suspend fun revokeInviteLink(groupId: String)
    suspend fun searchPublicGroups(query: String): List<PublicChatSearchResult>
    suspend fun joinPublicGroup(groupId: String): String
    suspend fun joinByLink(token: String): String
    suspend fun leaveGroup(groupId: String)
    /**
     * authorIds defaults to an empty list; every other argument is required.
     */
    suspend fun createChannel(
        name: String,
        description: String,
        isPublic: Boolean,
        allowSelfSubscribe: Boolean,
        commentsEnabled: Boolean,
        avatarUrl: String,
        authorIds: List<String> = emptyList()
    ): String
    /**
     * From here through deleteChannelComment, each member throws UnsupportedOperationException
     * with a user-facing message unless overridden. leaveChannel alone has no body.
     */
    suspend fun getChannelPreview(channelId: String): ChannelPreview {
        throw UnsupportedOperationException("Предпросмотр канала недоступен.")
    }
    suspend fun getChannelPreviewMessages(channelId: String): List<ChatMessage> {
        throw UnsupportedOperationException("Сообщения предпросмотра канала недоступны.")
    }
    suspend fun subscribeToChannel(channelId: String): String {
        throw UnsupportedOperationException("Подписка на канал недоступна.")
    }
    suspend fun leaveChannel(channelId: String)
    suspend fun getChannelCommentSettings(channelId: String): ChannelCommentSettings {
        throw UnsupportedOperationException("Настройки комментариев канала недоступны.")
    }
    suspend fun updateChannelCommentSettings(
        channelId: String,
        settings: ChannelCommentSettings
    ): ChannelCommentSettings {
        throw UnsupportedOperationException("Настройки комментариев канала недоступны.")
    }
    suspend fun getChannelCommentBans(channelId: String): List<ChannelCommentBan> {
        throw UnsupportedOperationException("Блокировки в комментариях канала недоступны.")
    }
    /**
     * bannedUntil is a plain String, and this interface fixes no format for it.
     */
    suspend fun banChannelCommenter(
        channelId: String,
        userId: String,
        reason: String,
        bannedUntil: String
    ): ChannelCommentBan {
        throw UnsupportedOperationException("Блокировки в комментариях канала недоступны.")
    }
    suspend fun unbanChannelCommenter(channelId: String, userId: String) {
        throw UnsupportedOperationException("Блокировки в комментариях канала недоступны.")
    }
    suspend fun getChannelStats(channelId: String): ChannelStats {
        throw UnsupportedOperationException("Статистика канала недоступна.")
    }
    suspend fun getChannelPostComments(channelId: String, postId: String): ChannelCommentsResult {
        throw UnsupportedOperationException("Комментарии канала недоступны.")
    }
    /**
     * Only text is required; the media and sticker fields default to null.
     */
    suspend fun createChannelPostComment(
        channelId: String,
        postId: String,
        text: String,
        mediaUrl: String? = null,
        mediaType: String? = null,
        mediaName: String? = null,
        stickerId: String? = null,
        stickerPackId: String? = null
    ): ChannelCommentMutationResult {
        throw UnsupportedOperationException("Комментарии канала недоступны.")
    }
    suspend fun editChannelComment(
        channelId: String,
        commentId: String,
        text: String
    ): ChannelCommentMutationResult {
        throw UnsupportedOperationException("Комментарии канала недоступны.")
    }
    suspend fun deleteChannelComment(channelId: String, commentId: String): Int {
        throw UnsupportedOperationException("Комментарии канала недоступны.")
    }
    suspend fun editMessage(messageId: String, text: String): ChatMessage
    suspend fun deleteMessage(messageId: String)
    suspend fun deleteChat(chatId: String)
    suspend fun getPinnedMessages(threadId: String): List<ChatMessage>
    @Throws(JSONException::class)
    suspend fun setMessagePinned(messageId: String, isPinned: Boolean): ChatMessage
    /**
     * Both flags are nullable but have no default, so callers must pass each one explicitly.
     */
    @Throws(JSONException::class)
    suspend fun updateChatPreferences(chatId: String, isPinned: Boolean?, isMuted: Boolean?)
    suspend fun getDisabledReactionEmojis(chatId: String): List<String>
    suspend fun setDisabledReactionEmojis(chatId: String, disabledEmojis: List<String>): List<String>
    suspend fun getSharedContent(threadId: String): ChatSharedContent
    /**
     * The default does nothing, so without an override the call returns normally for any
     * ttlSeconds, null included.
     */
    suspend fun setDisappearing(chatId: String, ttlSeconds: Int?) {}
    /**
     * The default returns null without marking anything, so callers must treat null as the
     * no-result case.
     */
    suspend fun readVisibleMessages(threadId: String, messageIds: List<String>): Int? = null
    /**
     * The default returns an empty list for any since..until range.
     */
    suspend fun getServiceEvents(threadId: String, since: Long, until: Long): List<ChatServiceEvent> = emptyList()

    // ── Расписание ──
    suspend fun scheduleMessage(
        threadId: String,
        text: String,
        scheduledAt: String,
        replyToMessageId: String? = null
    ) {}

    /**
     * Like scheduleMessage above, this default returns without doing anything, so a scheduled item
     * silently goes nowhere unless an implementation overrides it.
     */
    suspend fun scheduleSticker(
        threadId: String,
        sticker: Sticker,
        scheduledAt: String,
        replyToMessageId: String? = null
    ) {}

    /**
     * Unlike sendAttachment it takes no onProgress callback.
     */
    suspend fun scheduleAttachment(
        threadId: String,
        localUri: Uri,
        mimeType: String,
        caption: String,
        scheduledAt: String,
        replyToMessageId: String? = null,
        isRoundVideo: Boolean = false
    ) {}

    /**
     * Both list defaults return empty lists, so a caller cannot tell an unimplemented schedule
     * from an empty one. This one yields ScheduledMessage records, and the next one yields
     * ChatMessage values.
     */
    suspend fun listScheduledMessages(threadId: String): List<ScheduledMessage> = emptyList()
    suspend fun listScheduledThread(threadId: String): List<ChatMessage> = emptyList()
    suspend fun cancelScheduledMessage(id: String) {}
    /**
     * Declares JSONException for Java callers even though the default body does nothing.
     */
    @Throws(JSONException::class)
    suspend fun rescheduleMessage(id: String, scheduledAt: String) {}

    /**
     * The default returns the message unchanged.
     */
    suspend fun decryptMessage(message: ChatMessage): ChatMessage = message

    /**
     * The default throws UnsupportedOperationException with no message, unlike the sticker and
     * channel members, which carry one.
     */
    suspend fun shareLocation(
        threadId: String,
        lat: Double,
        lng: Double,
        label: String,
        clientRequestId: String
    ): ChatMessage { throw UnsupportedOperationException() }

    /**
     * Throws by default, as every sticker pack member below does.
     */
    suspend fun sendSticker(
        threadId: String,
        sticker: Sticker,
        clientRequestId: String,
        replyToMessageId: String? = null
    ): ChatMessage { throw UnsupportedOperationException("Сообщения со стикерами недоступны.") }

    // ── Паки стикеров ──
    suspend fun getStickerPacks(): List<StickerPack> {
        // getStickerPacks through deleteOwnedSticker each throw UnsupportedOperationException
        // unless overridden.
        throw UnsupportedOperationException("Наборы стикеров недоступны.")
    }
    suspend fun getStickerPack(packId: String): StickerPack {
        throw UnsupportedOperationException("Наборы стикеров недоступны.")
    }
    suspend fun getUserStickerState(): UserStickerState {
        throw UnsupportedOperationException("Состояние стикеров недоступно.")
    }
    @Throws(JSONException::class)
    suspend fun updateUserStickerState(state: UserStickerState) {
        throw UnsupportedOperationException("Состояние стикеров недоступно.")
    }
    suspend fun importTelegramStickerPack(url: String): StickerPack {
        throw UnsupportedOperationException("Импорт из Telegram недоступен.")
    }
    /**
     * width and height are required Ints, and emoji defaults to null.
     */
    suspend fun addCustomSticker(
        assetUrl: String,
        format: String,
        width: Int,
        height: Int,
        emoji: String? = null
    ): StickerPack {
        throw UnsupportedOperationException("Пользовательские стикеры недоступны.")
    }
    suspend fun deleteOwnedSticker(stickerId: String) {
        throw UnsupportedOperationException("Пользовательские стикеры недоступны.")
    }

    /**
     * Has no default, so every implementation must provide forwarding.
     */
    @Throws(JSONException::class)
    suspend fun forwardMessage(targetChatId: String, originalMessageId: String): ChatMessage

    /** Переключить реакцию текущего пользователя на сообщении. */
    @Throws(JSONException::class)
    suspend fun toggleReaction(messageId: String, emoji: String)

    // ── Опросы ──
    suspend fun createPoll(
        threadId: String,
        question: String,
        options: List<String>,
        allowsMultiple: Boolean,
        isAnonymous: Boolean,
        clientRequestId: String
    ): ChatMessage { throw UnsupportedOperationException() }

    /**
     * Takes a list of optionIds, so a multiple-choice vote is sent as one call. By default it
     * throws, as createPoll above does.
     */
    @Throws(JSONException::class)
    suspend fun votePoll(pollId: String, optionIds: List<String>): Poll {
        throw UnsupportedOperationException()
    }

    /**
     * Also throws UnsupportedOperationException with no message by default.
     */
    @Throws(JSONException::class)
    suspend fun closePoll(pollId: String): Poll {
        throw UnsupportedOperationException()
    }
}
