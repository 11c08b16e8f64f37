package app.elsalor.messenger.data.chat.repository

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
import app.elsalor.messenger.core.common.model.GroupBlockedMember
import app.elsalor.messenger.core.common.model.GroupInviteLink
import app.elsalor.messenger.core.common.model.GroupMember
import app.elsalor.messenger.core.common.model.GroupPermissions
import app.elsalor.messenger.core.common.model.PublicChatSearchResult
import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.data.chat.model.RemoteChatMessage
import app.elsalor.messenger.data.chat.remote.ChatRemoteDataSource
import app.elsalor.messenger.data.chat.remote.FolderRemoteDataSource
import java.util.UUID

/**
 * Almost every call goes straight to the remote source with its arguments unchanged. Only the
 * results of message calls are mapped to ChatMessage here.
 */
class HttpChatRepository(
    private val remote: ChatRemoteDataSource,
    private val folderRemote: FolderRemoteDataSource? = null,
    private val outboxStore: OutboxStore,
    private val fileStore: FileStore,
    private val outgoingCrypto: OutgoingCrypto? = null,
    private val uiCache: UiCacheStore
) : ChatRepository {
    override suspend fun getChats(): List<ChatItem> = emptyList()
    /**
     * Without a folder source, this returns an empty default ChatFolderSet and makes no request.
     */
    override suspend fun getFolders(): ChatFolderSet = folderRemote?.getFolders() ?: ChatFolderSet()
    /**
     * Without a folder source, the given list is returned unchanged as if it had been saved.
     * Nothing is stored anywhere.
     */
    override suspend fun saveFolders(folders: List<ChatFolder>): List<ChatFolder> = folderRemote?.saveFolders(folders) ?: folders

    override suspend fun createDirectChat(username: String): String = remote.createDirectChat(username)
    override suspend fun createDirectChatWithUser(userId: String): String = remote.createDirectChatWithUser(userId)
    override suspend fun createGroup(
        name: String,
        memberIds: List<String>,
        avatarUrl: String?,
        description: String?
    ): String = remote.createGroup(name, memberIds, avatarUrl, description)

    /**
     * Named arguments keep the same-typed Boolean and String? parameters from being silently
     * swapped if either signature is reordered.
     */
    override suspend fun createChannel(
        name: String,
        description: String?,
        isPublic: Boolean,
        allowSelfSubscribe: Boolean,
        commentsEnabled: Boolean,
        avatarUrl: String?,
        authorIds: List<String>
    ): String = remote.createChannel(
        name = name,
        description = description,
        isPublic = isPublic,
        allowSelfSubscribe = allowSelfSubscribe,
        commentsEnabled = commentsEnabled,
        avatarUrl = avatarUrl,
        authorIds = authorIds
    )
    override suspend fun getGroupMembers(groupId: String): List<GroupMember> = remote.getGroupMembers(groupId)
    /**
     * limit is passed on without clamping.
     */
    override suspend fun getGroupRecentActions(groupId: String, limit: Int): List<ChatAdminAction> =
        remote.getGroupRecentActions(groupId, limit)
    override suspend fun addGroupMember(groupId: String, userId: String) = remote.addGroupMember(groupId, userId)
    override suspend fun removeGroupMember(groupId: String, userId: String) = remote.removeGroupMember(groupId, userId)
    override suspend fun setGroupMemberAdmin(groupId: String, userId: String, isAdmin: Boolean) =
        remote.setGroupMemberAdmin(groupId, userId, isAdmin)
    /**
     * Every optional field is passed on by name with its null as is. This class does not decide
     * what a null field means.
     */
    override suspend fun updateGroup(
        groupId: String,
        name: String?,
        avatarUrl: String?,
        description: String?,
        username: String?,
        isPublic: Boolean?,
        allowSelfSubscribe: Boolean?
    ) = remote.updateGroup(
        groupId = groupId,
        name = name,
        avatarUrl = avatarUrl,
        description = description,
        username = username,
        isPublic = isPublic,
        allowSelfSubscribe = allowSelfSubscribe
    )

    override suspend fun leaveGroup(groupId: String) = remote.leaveGroup(groupId)
    override suspend fun leaveChannel(channelId: String) = remote.leaveChannel(channelId)

    override suspend fun deleteChat(chatId: String) = remote.deleteChat(chatId)

    override suspend fun updateChatPreferences(chatId: String, isPinned: Boolean?, isMuted: Boolean?) =
        remote.updateChatPreferences(chatId, isPinned, isMuted)

    /**
     * ttlSeconds is not checked or converted here, and a null is passed on unchanged.
     */
    override suspend fun setDisappearing(chatId: String, ttlSeconds: Int?) = remote.setDisappearing(chatId, ttlSeconds)
    override suspend fun getInviteLink(groupId: String): GroupInviteLink = remote.getInviteLink(groupId)
    override suspend fun createInviteLink(groupId: String): GroupInviteLink = remote.createInviteLink(groupId)
    override suspend fun revokeInviteLink(groupId: String) = remote.revokeInviteLink(groupId)
    override suspend fun joinByLink(token: String): String = remote.joinByLink(token)

    override suspend fun getGroupPermissions(groupId: String): GroupPermissions = remote.getGroupPermissions(groupId)
    override suspend fun updateGroupPermissions(groupId: String, permissions: GroupPermissions) =
        remote.updateGroupPermissions(groupId, permissions)
    /**
     * minutes is passed on without a range check, so zero or negative values reach the remote
     * source.
     */
    override suspend fun muteGroupMember(groupId: String, userId: String, minutes: Int) =
        remote.muteGroupMember(groupId, userId, minutes)
    override suspend fun getBlockedGroupMembers(groupId: String): List<GroupBlockedMember> = remote.getBlockedGroupMembers(groupId)
    override suspend fun blockGroupMember(groupId: String, userId: String) = remote.blockGroupMember(groupId, userId)
    override suspend fun unblockGroupMember(groupId: String, userId: String) = remote.unblockGroupMember(groupId, userId)
    override suspend fun searchPublicGroups(query: String): List<PublicChatSearchResult> = remote.searchPublicGroups(query)
    override suspend fun joinPublicGroup(groupId: String): String = remote.joinPublicGroup(groupId)
    override suspend fun getChannelPreview(channelId: String): ChannelPreview = remote.getChannelPreview(channelId)
    override suspend fun subscribeToChannel(channelId: String): String = remote.subscribeToChannel(channelId)
    /**
     * Each remote message is converted with toChatMessage, and the order of the list is kept.
     */
    override suspend fun getChannelPreviewMessages(channelId: String): List<ChatMessage> =
        remote.getChannelPreviewMessages(channelId).map { it.toChatMessage() }
    override suspend fun getChannelStats(channelId: String): ChannelStats = remote.getChannelStats(channelId)
    override suspend fun getChannelCommentSettings(channelId: String): ChannelCommentSettings = remote.getChannelCommentSettings(channelId)
    override suspend fun updateChannelCommentSettings(channelId: String, settings: ChannelCommentSettings): ChannelCommentSettings =
        remote.updateChannelCommentSettings(channelId, settings)
    override suspend fun getChannelPostComments(channelId: String, postId: String): ChannelCommentsResult =
        remote.getChannelPostComments(channelId, postId)
    /**
     * Seven of these eight arguments are Strings passed by position, so their order must match the
     * remote declaration exactly. A swap would still compile and would send, for example, the
     * sticker id as the media name.
     */
    override suspend fun createChannelPostComment(
        channelId: String,
        postId: String,
        text: String,
        mediaUrl: String,
        mediaType: String,
        mediaName: String,
        stickerId: String,
        stickerPackId: String
    ): ChannelCommentMutationResult =
        remote.createChannelPostComment(channelId, postId, text, mediaUrl, mediaType, mediaName, stickerId, stickerPackId)
    override suspend fun editChannelComment(channelId: String, commentId: String, text: String): ChannelCommentMutationResult =
        remote.editChannelComment(channelId, commentId, text)
    /**
     * The Int comes straight from the remote source and is not interpreted here.
     */
    override suspend fun deleteChannelComment(channelId: String, commentId: String): Int =
        remote.deleteChannelComment(channelId, commentId)
    override suspend fun getChannelCommentBans(channelId: String): List<ChannelCommentBan> =
        remote.getChannelCommentBans(channelId)
    /**
     * bannedUntil and reason go to the remote source as given, with no parsing or format check
     * here.
     */
    override suspend fun banChannelCommenter(
        channelId: String,
        userId: String,
        reason: String,
        bannedUntil: String
    ): ChannelCommentBan = remote.banChannelCommenter(channelId, userId, reason, bannedUntil)
    override suspend fun unbanChannelCommenter(channelId: String, userId: String) =
        remote.unbanChannelCommenter(channelId, userId)
    /**
     * A new random client message id is made on every call, so calling this again makes an id that
     * does not match the earlier attempt.
     */
    override suspend fun forwardMessage(targetChatId: String, originalMessageId: String): ChatMessage {
        val clientMessageId = UUID.randomUUID().toString()
        return remote.forwardMessage(targetChatId, originalMessageId, clientMessageId).toChatMessage()
    }
}
