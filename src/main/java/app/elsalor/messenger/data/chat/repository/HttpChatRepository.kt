/*
 * Implements ChatRepository over HTTP data sources. Most calls go straight to the remote sources,
 * and message results are mapped from RemoteChatMessage to ChatMessage by toChatMessage. Outgoing
 * text and captions pass through tryEncrypt, which checks the session, the local key and the
 * peer's published key, then encrypts. The ciphertext and iv are sent, and the returned message
 * gets the plaintext back. Incoming messages pass through tryDecrypt, which tries each candidate
 * peer key with the current and the legacy key derivation and falls back to an "Encrypted message"
 * placeholder. isSessionCurrent is checked again before each encryption or decryption and between
 * the steps of deliverOutbox.
 */
package app.elsalor.messenger.data.chat.repository

import android.net.Uri
import android.util.Log
import app.elsalor.messenger.core.common.crypto.E2eeCrypto
import app.elsalor.messenger.core.common.crypto.EncryptedPayload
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
import app.elsalor.messenger.core.common.model.ForwardedMessageInfo
import app.elsalor.messenger.core.common.model.GroupBlockedMember
import app.elsalor.messenger.core.common.model.GroupInviteLink
import app.elsalor.messenger.core.common.model.GroupMember
import app.elsalor.messenger.core.common.model.GroupPermissions
import app.elsalor.messenger.core.common.model.MessageAttachment
import app.elsalor.messenger.core.common.model.MessageStatus
import app.elsalor.messenger.core.common.model.Poll
import app.elsalor.messenger.core.common.model.PublicChatSearchResult
import app.elsalor.messenger.core.common.model.ScheduledMessage
import app.elsalor.messenger.core.common.model.Sticker
import app.elsalor.messenger.core.common.model.StickerMessagePayload
import app.elsalor.messenger.core.common.model.StickerPack
import app.elsalor.messenger.core.common.model.UserStickerState
import app.elsalor.messenger.core.common.model.attachmentTypeFromMime
import app.elsalor.messenger.core.common.model.isRoundVideoFileName
import app.elsalor.messenger.core.common.model.isRoundVideoMediaType
import app.elsalor.messenger.core.common.model.normalizeAttachmentMimeType
import app.elsalor.messenger.core.common.model.toChatSharedContent
import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.data.auth.e2ee.E2eeKeyStore
import app.elsalor.messenger.data.auth.repository.E2eeRepository
import app.elsalor.messenger.data.auth.repository.PublicKeyLookup
import app.elsalor.messenger.data.chat.model.RemoteChatMessage
import app.elsalor.messenger.data.chat.outbox.OutboxKind
import app.elsalor.messenger.data.chat.outbox.OutboxOperation
import app.elsalor.messenger.data.chat.remote.ChatRemoteDataSource
import app.elsalor.messenger.data.chat.remote.FolderRemoteDataSource
import app.elsalor.messenger.data.chat.remote.MediaUploadDataSource
import app.elsalor.messenger.data.chat.remote.RemoteChatException
import app.elsalor.messenger.data.chat.remote.StickerRemoteDataSource
import java.io.IOException
import java.io.InputStream
import java.security.interfaces.ECPublicKey
import java.time.OffsetDateTime
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Everything after uploader is optional and defaults to null, so the class can be built with only
 * the remote and uploader. isSessionCurrent defaults to always returning true.
 *
 * Almost every call goes straight to the remote source with its arguments unchanged. Only the
 * results of message calls are mapped to ChatMessage here.
 *
 * peerId is the recipient for encrypting attachment captions.
 */
class HttpChatRepository(
    private val remote: ChatRemoteDataSource,
    private val uploader: MediaUploadDataSource,
    private val stickerRemote: StickerRemoteDataSource? = null,
    private val folderRemote: FolderRemoteDataSource? = null,
    private val e2eeKeyManager: E2eeKeyStore? = null,
    private val e2eeRepository: E2eeRepository? = null,
    private val peerId: String? = null,
    private val ownerUserId: String? = null,
    private val allowUnencryptedText: Boolean = false,
    private val isSessionCurrent: suspend () -> Boolean = { true },
) : ChatRepository {

    private companion object {
        /**
         * Placeholder text for encrypted messages.
         */
        @Deprecated("Encrypted message placeholder")
        const val ENCRYPTED_MESSAGE_PLACEHOLDER = "Encrypted message"
    }


  /**
   * Runs one outbox operation against the server. Returns the sent or edited message, or null for
   * scheduled messages. Uploaded media is passed to [checkpoint] before the message is sent.
   */
  internal suspend fun deliverOutbox(
    operation: OutboxOperation,
    open: () -> InputStream,
    onProgress: (Float) -> Unit,
    checkpoint: suspend (OutboxOperation) -> Unit,
  ): ChatMessage? {
    // If the session is no longer current, check throws IllegalStateException before any
    // encryption, upload or network call happens.
    check(isSessionCurrent()) { "Session ended" }
    // Empty text gives a null payload, so stickers and uncaptioned media carry no iv. Non-empty
    // text goes through tryEncrypt, which throws when keys are missing and returns null only when
    // peerId is null and allowUnencryptedText is true.
    val payload = operation.text.takeIf { it.isNotEmpty() }?.let { tryEncrypt(it, peerId) }
    // Edits skip upload and scheduling and return from this branch.
    if (operation.kind == OutboxKind.Edit) {
      check(isSessionCurrent()) { "Session ended" }
      // ensureActive throws CancellationException if the caller's coroutine was cancelled, so the
      // edit request is not started after a cancel.
      coroutineContext.ensureActive()
      // An Edit operation without a messageId fails here with IllegalArgumentException.
      val messageId = requireNotNull(operation.messageId)
      // When plain text is allowed there is no payload, so the raw text is sent with a null iv.
      val ciphertext = payload?.ciphertext ?: operation.text
      val edited = remote.editMessage(messageId, ciphertext, payload?.iv)
      // The server echo holds whatever text it stored, so the local copy gets the plaintext back
      // and is marked edited.
      return edited.toChatMessage().copy(
        text = operation.text,
        isEdited = true,
      )
    }
    // Only media without a mediaUrl is uploaded. An operation that already passed through
    // checkpoint carries the uploaded URL, so if the caller hands it back, the bytes are not
    // uploaded again.
    val uploaded = if (operation.kind == OutboxKind.Media && operation.mediaUrl == null) {
      // mimeType is required here, and a missing fileName is sent to the uploader as "attachment".
      val media = uploader.uploadSource(
        mimeType = requireNotNull(operation.mimeType),
        fileName = operation.fileName ?: "attachment",
        sizeBytes = operation.sizeBytes,
        onProgress = onProgress,
        open = open,
      )
      // The copy prefers the operation's own fileName over the server's originalName and sets
      // progress to 1. checkpoint receives it before the session re-check and the send, so the
      // uploaded URL can be stored first.
      operation.copy(
        mediaUrl = media.mediaUrl,
        // Round videos are sent with their own media type instead of the uploaded one.
        mediaType = if (operation.roundVideo) "round-video" else media.mediaType,
        mediaName = operation.fileName ?: media.originalName,
        uploadProgress = 1f,
      ).also { checkpoint(it) }
    } else operation
    // Checked again because the upload above may have taken long enough for the session to end or
    // the coroutine to be cancelled.
    check(isSessionCurrent()) { "Session ended" }
    coroutineContext.ensureActive()
    // Recomputed from the same payload. With no payload, the plain text is the message body.
    val ciphertext = payload?.ciphertext ?: operation.text
    // Scheduled operations of any kind are scheduled rather than sent, and the method then returns
    // null instead of a message.
    if (operation.scheduledAt != null) {
      return try {
        // The operation id is passed as clientRequestId. Stickers pass stickerId and packId, and
        // media passes the uploaded fields.
        remote.scheduleMessage(
          operation.destination.chatId, operation.scheduledAt, ciphertext, iv = payload?.iv,
          mediaUrl = uploaded.mediaUrl, mediaType = uploaded.mediaType, mediaName = uploaded.mediaName,
          stickerId = operation.stickerId, packId = operation.packId,
          replyToMessageId = operation.replyTo, clientRequestId = operation.id,
        )
        null
      } catch (thrown: RemoteChatException) {
        // HTTP 410 (Gone) is swallowed and counted as done, returning null. Every other status is
        // rethrown.
        if (thrown.statusCode != 410) throw thrown
        null
      }
    }
    // Edit has already returned, so only Text, Media and Sticker reach a send. Any other kind
    // throws IllegalStateException.
    val message = when (operation.kind) {
      OutboxKind.Text -> remote.sendMessage(
        chatId = operation.destination.chatId, text = ciphertext, clientRequestId = operation.id,
        replyToMessageId = operation.replyTo, iv = payload?.iv,
      )
      // A Media operation that arrived with a mediaUrl skipped the upload, so its own mediaType
      // must be set or requireNotNull throws. A null mediaName is sent as an empty string.
      OutboxKind.Media -> remote.sendAttachment(
        chatId = operation.destination.chatId, text = ciphertext, mediaUrl = requireNotNull(uploaded.mediaUrl),
        mediaType = requireNotNull(uploaded.mediaType), mediaName = uploaded.mediaName.orEmpty(),
        clientRequestId = operation.id, replyToMessageId = operation.replyTo, isRoundVideo = operation.roundVideo,
        iv = payload?.iv,
      )
      // Sticker sends take no text or iv. A payload made from non-empty text is applied to the
      // result below even so.
      OutboxKind.Sticker -> remote.sendStickerMessage(
        chatId = operation.destination.chatId, stickerId = requireNotNull(operation.stickerId),
        packId = requireNotNull(operation.packId), clientRequestId = operation.id,
        replyToMessageId = operation.replyTo,
      )
      else -> error("Unsupported operation")
    }
    // When text was encrypted, the returned message gets the plaintext, the sent ciphertext and
    // iv, and isEncrypted = true, so the caller never shows ciphertext for its own message.
    return message.toChatMessage().let { mapped ->
      if (payload != null) mapped.copy(
        text = operation.text,
        encryptedText = payload.ciphertext, iv = payload.iv, isEncrypted = true,
      ) else mapped
    }
  }

    // Always returns an empty list. This repository never lists chats itself.
    override suspend fun getChats(): List<ChatItem> = emptyList()
    // Without folderRemote this returns a default-constructed ChatFolderSet.
    override suspend fun getFolders(): ChatFolderSet = folderRemote?.getFolders() ?: ChatFolderSet()
    // Without folderRemote the given folders are returned unchanged, and nothing is stored.
    override suspend fun saveFolders(folders: List<ChatFolder>): List<ChatFolder> = folderRemote?.saveFolders(folders) ?: folders

    override suspend fun createDirectChat(username: String): String = remote.createDirectChat(username)
    override suspend fun createDirectChatWithUser(userId: String): String = remote.createDirectChatWithUser(userId)
    override suspend fun createGroup(
        name: String,
        memberIds: List<String>,
        avatarUrl: String,
        description: String?
    ): String = remote.createGroup(name, memberIds, avatarUrl, description)

    override suspend fun createChannel(
        name: String,
        description: String,
        isPublic: Boolean,
        allowSelfSubscribe: Boolean,
        commentsEnabled: Boolean,
        avatarUrl: String,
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
    override suspend fun getGroupRecentActions(groupId: String, limit: Int): List<ChatAdminAction> =
        remote.getGroupRecentActions(groupId, limit)
    override suspend fun addGroupMember(groupId: String, userId: String) = remote.addGroupMember(groupId, userId)
    override suspend fun removeGroupMember(groupId: String, userId: String) = remote.removeGroupMember(groupId, userId)
    override suspend fun setGroupMemberAdmin(groupId: String, userId: String, isAdmin: Boolean) =
        remote.setGroupMemberAdmin(groupId, userId, isAdmin)
    override suspend fun updateGroup(
        groupId: String,
        name: String,
        avatarUrl: String,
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

    override suspend fun setDisappearing(chatId: String, ttlSeconds: Int?) = remote.setDisappearing(chatId, ttlSeconds)
    // HTTP 404 means the group has no invite link and yields null. Any other RemoteChatException
    // propagates.
    override suspend fun getInviteLink(groupId: String): GroupInviteLink? =
        try { remote.getInviteLink(groupId) } catch (none: RemoteChatException) { if (none.statusCode == 404) null else throw none }
    override suspend fun createInviteLink(groupId: String): GroupInviteLink = remote.createInviteLink(groupId)
    override suspend fun revokeInviteLink(groupId: String) = remote.revokeInviteLink(groupId)
    override suspend fun joinByLink(token: String): String = remote.joinByLink(token)

    override suspend fun getGroupPermissions(groupId: String): GroupPermissions = remote.getGroupPermissions(groupId)
    override suspend fun updateGroupPermissions(groupId: String, permissions: GroupPermissions) =
        remote.updateGroupPermissions(groupId, permissions)
    override suspend fun muteGroupMember(groupId: String, userId: String, minutes: Int) =
        remote.muteGroupMember(groupId, userId, minutes)
    override suspend fun getBlockedGroupMembers(groupId: String): List<GroupBlockedMember> = remote.getBlockedGroupMembers(groupId)
    override suspend fun blockGroupMember(groupId: String, userId: String) = remote.blockGroupMember(groupId, userId)
    override suspend fun unblockGroupMember(groupId: String, userId: String) = remote.unblockGroupMember(groupId, userId)
    override suspend fun searchPublicGroups(query: String): List<PublicChatSearchResult> = remote.searchPublicGroups(query)
    override suspend fun joinPublicGroup(groupId: String): String = remote.joinPublicGroup(groupId)
    override suspend fun getChannelPreview(channelId: String): ChannelPreview = remote.getChannelPreview(channelId)
    override suspend fun subscribeToChannel(channelId: String): String = remote.subscribeToChannel(channelId)
    // These messages are only mapped, not passed through tryDecrypt. isEncrypted is set from
    // encryptedText or iv, but text stays as the server sent it.
    override suspend fun getChannelPreviewMessages(channelId: String): List<ChatMessage> =
        remote.getChannelPreviewMessages(channelId).map { it.toChatMessage() }
    override suspend fun getChannelStats(channelId: String): ChannelStats = remote.getChannelStats(channelId)
    override suspend fun getChannelCommentSettings(channelId: String): ChannelCommentSettings = remote.getChannelCommentSettings(channelId)
    override suspend fun updateChannelCommentSettings(channelId: String, settings: ChannelCommentSettings): ChannelCommentSettings =
        remote.updateChannelCommentSettings(channelId, settings)
    override suspend fun getChannelPostComments(channelId: String, postId: String): ChannelCommentsResult =
        remote.getChannelPostComments(channelId, postId)
    override suspend fun createChannelPostComment(
        channelId: String,
        postId: String,
        text: String,
        mediaUrl: String?,
        mediaType: String?,
        mediaName: String?,
        stickerId: String?,
        stickerPackId: String?
    ): ChannelCommentMutationResult =
        remote.createChannelPostComment(channelId, postId, text, mediaUrl, mediaType, mediaName, stickerId, stickerPackId)
    override suspend fun editChannelComment(channelId: String, commentId: String, text: String): ChannelCommentMutationResult =
        remote.editChannelComment(channelId, commentId, text)
    override suspend fun deleteChannelComment(channelId: String, commentId: String): Int =
        remote.deleteChannelComment(channelId, commentId)
    override suspend fun getChannelCommentBans(channelId: String): List<ChannelCommentBan> =
        remote.getChannelCommentBans(channelId)
    override suspend fun banChannelCommenter(
        channelId: String,
        userId: String,
        reason: String,
        bannedUntil: String
    ): ChannelCommentBan = remote.banChannelCommenter(channelId, userId, reason, bannedUntil)
    override suspend fun unbanChannelCommenter(channelId: String, userId: String) =
        remote.unbanChannelCommenter(channelId, userId)
    // Each call makes a new random UUID, so calling this twice for the same forward sends two
    // different clientMessageIds.
    override suspend fun forwardMessage(targetChatId: String, originalMessageId: String): ChatMessage {
        val clientMessageId = UUID.randomUUID().toString()
        return remote.forwardMessage(targetChatId, originalMessageId, clientMessageId).toChatMessage()
    }


    // The media is already hosted, so nothing is uploaded. No reply target is sent, and
    // isRoundVideo is left to the remote's default.
    override suspend fun sendAttachmentByUrl(
        threadId: String, mediaUrl: String, mimeType: String, fileName: String, text: String,
        clientRequestId: String,
    ): ChatMessage {
        // Only a non-blank caption is encrypted; otherwise the plain text (or null) is sent.
        val payload = if (text.isNotBlank()) tryEncrypt(text, peerId) else null
        // A blank caption is sent as-is with a null iv.
        val ciphertext = payload?.ciphertext ?: text
        val iv = payload?.iv
        return remote.sendAttachment(
            chatId = threadId,
            text = ciphertext,
            mediaUrl = mediaUrl,
            mediaType = mimeType,
            mediaName = fileName,
            clientRequestId = clientRequestId,
            replyToMessageId = null,
            iv = iv,
        ).toChatMessage().let {
            // The server echo carries only ciphertext, so the local copy gets the plain caption
            // back in text and keeps the ciphertext and the iv, marked encrypted.
            if (payload != null) it.copy(text = text, iv = payload.iv, encryptedText = payload.ciphertext, isEncrypted = true) else it
        }
    }

    // Uploads with an empty chatId and returns only the mediaUrl from the upload response.
    override suspend fun uploadMedia(uri: Uri, mimeType: String, onProgress: (Float) -> Unit): String {
        val response = uploader.uploadFile(
            chatId = "",
            uri = uri,
            mimeType = mimeType,
            onProgress = onProgress,
        )
        return response.mediaUrl
    }

    // Results are decrypted, then filtered strictly by before, or by after only when before is
    // null, then cut to limit. With after set, take keeps the first limit messages in list order;
    // otherwise takeLast keeps the last. Example: limit 2, before 1000, and server timestamps 800,
    // 900, 1000. The filter leaves 800 and 900, and takeLast(2) keeps both. If before and after
    // are both set, the filter uses before but the cut uses take.
    override suspend fun getMessages(
        threadId: String, limit: Int, before: Long?, after: Long?,
    ): List<ChatMessage> {
        return remote.getMessages(threadId, limit, before, after)
            .map { it.toChatMessage().let { msg -> tryDecrypt(it, msg) ?: msg } }
            .let { msgs -> if (before != null) msgs.filter { it.timestamp < before } else if (after != null) msgs.filter { it.timestamp > after } else msgs }
            .let { msgs ->
                if (after != null) msgs.take(limit) else msgs.takeLast(limit)
            }
    }

    override suspend fun getServiceEvents(threadId: String, since: Long, until: Long): List<ChatServiceEvent> {
        return remote.getServiceEvents(threadId, since, until)
    }

    // Unlike getMessages there is no local filtering or trimming. The page's messages are
    // decrypted, and hasOlder and hasNewer come straight from the server.
    override suspend fun getMessagePage(
        threadId: String, limit: Int, beforeId: String?, afterId: String?, aroundId: String?, at: Long?,
    ): ChatMessagePage {
        val page = remote.getMessagePage(threadId, limit, beforeId, afterId, aroundId, at)
        return ChatMessagePage(
            messages = page.messages
                .map { it.toChatMessage().let { msg -> tryDecrypt(it, msg) ?: msg } },
            hasOlder = page.hasOlder,
            hasNewer = page.hasNewer,
        )
    }


    // Rebuilds a RemoteChatMessage so tryDecrypt can reuse its logic, which reads iv,
    // encryptedText, text, id, isMine and senderId. The timestamp is turned back into an ISO
    // instant string.
    override suspend fun decryptMessage(message: ChatMessage): ChatMessage {
        val remoteMsg = RemoteChatMessage(
            id = message.id,
            senderId = message.senderId,
            senderName = message.senderName,
            text = message.text,
            createdAt = java.time.Instant.ofEpochMilli(message.timestamp).toString(),
            isMine = message.isMine,
            encryptedText = message.encryptedText,
            iv = message.iv,
        )
        // A null result means there was no iv or no ciphertext to work with, so the message is
        // returned as it came in.
        return tryDecrypt(remoteMsg, message) ?: message
    }

    override suspend fun readVisibleMessages(
        threadId: String,
        messageIds: List<String>
    ): Int = remote.readVisibleMessages(threadId, messageIds)

    // Each pinned message is decrypted when it has an iv, and otherwise kept as mapped.
    override suspend fun getPinnedMessages(threadId: String): List<ChatMessage> {
        return remote.getPinnedMessages(threadId)
            .map { remoteMsg ->
                val chatMsg = remoteMsg.toChatMessage()
                tryDecrypt(remoteMsg, chatMsg) ?: chatMsg
            }
    }

    // Calls remote.getMessages with only the thread id, so the remote's defaults decide how many
    // messages feed the shared-content lists. Each one is decrypted before grouping.
    override suspend fun getSharedContent(threadId: String): ChatSharedContent {
        val messages = remote.getMessages(threadId)
            .map { remoteMsg ->
                val chatMsg = remoteMsg.toChatMessage()
                tryDecrypt(remoteMsg, chatMsg) ?: chatMsg
            }
        return messages.toChatSharedContent()
    }

    override suspend fun sendMessage(
        threadId: String,
        text: String,
        clientRequestId: String,
        replyToMessageId: String?,
    ): ChatMessage {
        // Falls back to sending plain text when no encrypted payload is available
        val encrypted = tryEncrypt(text, peerId)
        // tryEncrypt throws rather than returning null when keys are missing, so the plain text is
        // sent only when there is no peerId and unencrypted text is allowed.
        return remote.sendMessage(
            chatId = threadId,
            text = encrypted?.ciphertext ?: text,
            clientRequestId = clientRequestId,
            replyToMessageId = replyToMessageId,
            iv = encrypted?.iv,
        ).let { remoteMsg ->
            val chatMsg = remoteMsg.toChatMessage()
            // The server copy holds only ciphertext, so the local copy gets the plaintext restored
            // along with the sent ciphertext and iv.
            if (encrypted != null) chatMsg.copy(
                text = text,
                encryptedText = encrypted.ciphertext,
                iv = encrypted.iv,
                isEncrypted = true,
            ) else chatMsg
        }
    }

    // Encrypts the new text exactly as sendMessage does.
    override suspend fun editMessage(messageId: String, text: String): ChatMessage {
        val encrypted = tryEncrypt(text, peerId)
        return remote.editMessage(messageId, encrypted?.ciphertext ?: text, encrypted?.iv).let { remoteMsg ->
            val chatMsg = remoteMsg.toChatMessage(0L)
            if (encrypted != null) chatMsg.copy(
                text = text,
                encryptedText = encrypted.ciphertext,
                iv = encrypted.iv,
                isEncrypted = true,
            ) else chatMsg
        }
    }

    override suspend fun deleteMessage(messageId: String) {
        try {
            remote.deleteMessage(messageId)
        } catch (error: RemoteChatException) {
            // A 404 is treated as the message already being gone
            if (error.statusCode != 404) throw error
        }
    }

    override suspend fun scheduleMessage(
        threadId: String,
        text: String,
        scheduledAt: String,
        replyToMessageId: String?,
    ) {
        val enc = tryEncrypt(text, peerId)
        // With encryption, the ciphertext goes in both the text and encryptedText arguments,
        // together with the iv. Without it, plain text is sent and those two are null.
        remote.scheduleMessage(threadId, scheduledAt, enc?.ciphertext ?: text, enc?.ciphertext, enc?.iv, replyToMessageId = replyToMessageId)
    }

    override suspend fun listScheduledMessages(threadId: String): List<ScheduledMessage> {
        // Each entry's preview is built from its text: decrypted when an iv is present, shown
        // as-is when there is no iv, and empty when the text is blank.
        return remote.listScheduledMessages(threadId).map { m ->
            val preview = when {
                // A failed decryption gives null from decryptPreview, which becomes an empty
                // preview rather than showing ciphertext.
                !m.text.isNullOrBlank() && m.iv != null -> decryptPreview(m.text, m.iv).orEmpty()
                !m.text.isNullOrBlank() -> m.text
                else -> ""
            }
            // An entry counts as media if it has a non-blank mediaUrl or its contentType is
            // "media".
            ScheduledMessage(
                id = m.id,
                scheduledAt = m.scheduledAt,
                preview = preview,
                isMedia = !m.mediaUrl.isNullOrBlank() || m.contentType == "media",
            )
        }
    }

    override suspend fun scheduleAttachment(
        threadId: String,
        localUri: Uri,
        mimeType: String,
        caption: String,
        scheduledAt: String,
        replyToMessageId: String?,
        isRoundVideo: Boolean,
    ) {
        // A blank caption becomes null. It is then neither encrypted nor sent, and the text goes
        // out as an empty string.
        val trimmed = caption?.takeIf { it.isNotBlank() }
        val enc = trimmed?.let { tryEncrypt(it, peerId) }
        // Upload progress is not reported; the callback is empty. Encryption ran first, so a key
        // failure throws before any bytes are uploaded.
        val uploaded = uploader.uploadFile(threadId, localUri, mimeType) { }
        remote.scheduleMessage(
            chatId = threadId,
            scheduledAt = scheduledAt,
            text = enc?.ciphertext ?: trimmed.orEmpty(),
            encryptedText = enc?.ciphertext,
            iv = enc?.iv,
            mediaUrl = uploaded.mediaUrl,
            mediaType = if (isRoundVideo) "round-video" else uploaded.mediaType,
            mediaName = uploaded.originalName,
            replyToMessageId = replyToMessageId,
        )
    }

    // Stickers are scheduled with empty text and no encryption, only the sticker and pack ids.
    override suspend fun scheduleSticker(
        threadId: String,
        sticker: Sticker,
        scheduledAt: String,
        replyToMessageId: String?,
    ) {
        remote.scheduleMessage(
            chatId = threadId,
            scheduledAt = scheduledAt,
            text = "",
            stickerId = sticker.id,
            packId = sticker.packId,
            replyToMessageId = replyToMessageId,
        )
    }



    // Messages in the scheduled thread are mapped and decrypted like normal history.
    override suspend fun listScheduledThread(threadId: String): List<ChatMessage> {
        return remote.listScheduledThreadMessages(threadId).map { msg ->
            val base = msg.toChatMessage()
            tryDecrypt(msg, base) ?: base
        }
    }

    override suspend fun rescheduleMessage(id: String, scheduledAt: String) {
        remote.rescheduleMessage(id, scheduledAt)
    }

    override suspend fun cancelScheduledMessage(id: String) {
        remote.cancelScheduledMessage(id)
    }

    /**
     * Shared preview decrypt: resolves the peer's public key and tries both
     * new/legacy ECDH derivations. Returns null if anything fails.
     */
    private suspend fun decryptPreview(encText: String, encIv: String): String? {
        // Any missing dependency, or an ended session, gives null, and the caller shows an empty
        // preview.
        val repo = e2eeRepository ?: return null
        val km = e2eeKeyManager ?: return null
        val selfId = ownerUserId ?: return null
        if (!isSessionCurrent()) return null

        return withContext(Dispatchers.IO) {
            // If no private key is stored for the owner, the block returns null without trying any
            // peer.
            val privateKey = km.getPrivateKeyForUser(selfId) ?: return@withContext null
            val encrypted = EncryptedPayload(encText, encIv)
            // Only peerId is tried here, a list of at most one. tryDecrypt also tries the message
            // sender.
            listOfNotNull(peerId).distinct().firstNotNullOfOrNull { participantId ->
                val publicKey = publicKeyForDecryption(participantId) ?: return@firstNotNullOfOrNull null
                // A failure with the current key derivation falls through to the legacy
                // derivation, and a failure there yields null for this candidate.
                runCatching {
                    E2eeCrypto.decrypt(encrypted, E2eeCrypto.deriveSharedKey(privateKey, publicKey))
                }.getOrElse {
                    runCatching {
                        E2eeCrypto.decrypt(encrypted, E2eeCrypto.deriveLegacySharedKey(privateKey, publicKey))
                    }.getOrNull()
                }
            }
        }
    }

    // The updated message is decrypted so a pinned encrypted message shows plaintext.
    override suspend fun setMessagePinned(messageId: String, isPinned: Boolean): ChatMessage {
        val remoteMsg = remote.setMessagePinned(messageId, isPinned)
        val msg = remoteMsg.toChatMessage()
        return tryDecrypt(remoteMsg, msg) ?: msg
    }

    override suspend fun toggleReaction(messageId: String, emoji: String) {
        remote.toggleReaction(messageId, emoji)
    }

    override suspend fun createPoll(
        threadId: String,
        question: String,
        options: List<String>,
        allowsMultiple: Boolean,
        isAnonymous: Boolean,
        clientRequestId: String
    ): ChatMessage {
        // Poll question and options are sent unencrypted, and the result is only mapped.
        return remote.createPoll(threadId, question, options, allowsMultiple, isAnonymous, clientRequestId).toChatMessage()
    }

    override suspend fun votePoll(pollId: String, optionIds: List<String>): Poll {
        return remote.votePoll(pollId, optionIds)
    }

    override suspend fun closePoll(pollId: String): Poll {
        return remote.closePoll(pollId)
    }


    // ── Геолокация ────────────────────────────────────────────────────────

    override suspend fun shareLocation(
        threadId: String,
        lat: Double,
        lng: Double,
        label: String,
        clientRequestId: String,
    ): ChatMessage {
        // Coordinates and label are sent unencrypted, and the result is mapped without decryption.
        val r = remote.shareLocation(threadId, lat, lng, label, clientRequestId)
        return r.toChatMessage()
    }

    // ── Квик-реакции ──────────────────────────────────────────────────────

    override suspend fun getDisabledReactionEmojis(chatId: String): List<String> =
        remote.getDisabledReactionEmojis(chatId)

    override suspend fun setDisabledReactionEmojis(chatId: String, disabledEmojis: List<String>): List<String> =
        remote.setDisabledReactionEmojis(chatId, disabledEmojis)

    // ── Вложения ──────────────────────────────────────────────────────────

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
        // The caption is encrypted before the upload, so a missing key throws before any bytes are
        // sent. A blank caption is sent as-is with no iv.
        val encPayload = text.takeIf { it.isNotBlank() }?.let { tryEncrypt(it, peerId) }
        val upload = uploader.uploadFile(
            chatId = threadId,
            uri = localUri,
            mimeType = mimeType,
            onProgress = onProgress,
        )
        // Round videos are sent with the media type "round-video" instead of the one the uploader
        // reports.
        val effectiveMediaType = if (isRoundVideo) "round-video" else upload.mediaType
        val effectiveText = encPayload?.ciphertext ?: text
        val remoteMsg = remote.sendAttachment(
            chatId = threadId,
            text = effectiveText,
            mediaUrl = upload.mediaUrl,
            mediaType = effectiveMediaType,
            mediaName = upload.originalName,
            clientRequestId = clientRequestId,
            replyToMessageId = replyToMessageId,
            isRoundVideo = isRoundVideo,
            iv = encPayload?.iv,
        )
        // The attachment type comes from the caller's mimeType, not from what the server echoed.
        val type = attachmentTypeFromMime(mimeType)
        // Restores the plaintext caption on the local copy when it was encrypted, as in
        // sendMessage.
        val base = remoteMsg.toChatMessage().let { msg ->
            if (encPayload != null) {
                msg.copy(
                    text = text,
                    encryptedText = encPayload.ciphertext,
                    iv = encPayload.iv,
                    isEncrypted = true,
                )
            } else msg
        }
        // The server's attachment URL wins, and the upload's URL is used only when the echo has no
        // attachment.
        val effectiveUrl = base.attachment?.url ?: upload.mediaUrl
        // The message counts as a round video if the caller said so or the server marked it as
        // one.
        val effectiveIsRound = isRoundVideo || base.attachment?.isRoundVideo == true
        // The attachment is rebuilt so it carries the real upload size and name. toChatMessage
        // sets sizeBytes to -1.
        return base.copy(
            attachment = MessageAttachment(
                type = type,
                url = effectiveUrl,
                mimeType = mimeType,
                sizeBytes = upload.sizeBytes,
                fileName = upload.originalName,
                isRoundVideo = effectiveIsRound,
            )
        )
    }

    // Without stickerRemote there are no packs.
    override suspend fun getStickerPacks(): List<StickerPack> =
        stickerRemote?.getStickerPacks() ?: emptyList()

    // Without stickerRemote, fetching one pack throws UnsupportedOperationException.
    override suspend fun getStickerPack(packId: String): StickerPack =
        stickerRemote?.getStickerPack(packId)
            ?: throw UnsupportedOperationException("Наборы стикеров недоступны.")

    // Without stickerRemote the state is three empty collections.
    override suspend fun getUserStickerState(): UserStickerState =
        stickerRemote?.getUserStickerState() ?: UserStickerState(emptyList(), emptyList(), emptyMap())

    // Without stickerRemote this does nothing and raises no error.
    override suspend fun updateUserStickerState(state: UserStickerState) {
        stickerRemote?.updateUserStickerState(state)
    }

    override suspend fun sendSticker(
        threadId: String,
        sticker: Sticker,
        clientRequestId: String,
        replyToMessageId: String?,
    ): ChatMessage {
        // Sent without text or iv, so sticker messages are never encrypted.
        val remoteMsg = remote.sendStickerMessage(
            chatId = threadId,
            stickerId = sticker.id,
            packId = sticker.packId,
            clientRequestId = clientRequestId,
            replyToMessageId = replyToMessageId,
        )
        val message = remoteMsg.toChatMessage()
        // A sticker payload from the server is kept as is.
        if (message.sticker != null) return message
        // When the echo has no sticker payload, one is built from the local Sticker. Animated
        // stickers get format "lottie" and others "png".
        return message.copy(
            sticker = StickerMessagePayload(
                stickerId = sticker.id,
                packId = sticker.packId,
                format = if (sticker.isAnimated) "lottie" else "png",
                previewUrl = sticker.thumbnailUrl,
                assetUrl = sticker.url,
                emoji = sticker.emoji,
            ),
        )
    }

    // Throws UnsupportedOperationException when stickerRemote is absent.
    override suspend fun addCustomSticker(
        assetUrl: String,
        format: String,
        width: Int,
        height: Int,
        emoji: String?
    ): StickerPack =
        stickerRemote?.addCustomSticker(assetUrl, format, width, height, emoji)
            ?: throw UnsupportedOperationException("Stickers are not available.")

    // A missing stickerRemote makes this a silent no-op.
    override suspend fun deleteOwnedSticker(stickerId: String) {
        stickerRemote?.deleteOwnedSticker(stickerId)
    }

    // Throws UnsupportedOperationException when stickerRemote is absent.
    override suspend fun importTelegramStickerPack(url: String): StickerPack =
        stickerRemote?.importTelegramStickerPack(url)
            ?: throw UnsupportedOperationException("Stickers are not available.")

    // Any lookup failure, or a missing e2eeRepository, gives null, so the caller moves on to the
    // next candidate.
    private suspend fun publicKeyForDecryption(userId: String): ECPublicKey? = try {
        e2eeRepository?.getPublicKey(userId)
    } catch (cancellation: CancellationException) {
        // Cancellation is rethrown so that cancelling the coroutine is not mistaken for a missing
        // key.
        throw cancellation
    } catch (_: Exception) {
        null
    }

    // Every path either returns a payload, returns null, or throws. It starts with a session check
    // that throws IllegalStateException. check returns Unit, and run chains the rest onto it.
    private suspend fun tryEncrypt(text: String, recipientId: String?): EncryptedPayload? = check(isSessionCurrent()) {
        "Сессия завершена."
    }.run {
        // With no recipient, sending plain text is allowed only when allowUnencryptedText is true.
        // Otherwise check throws.
        if (recipientId == null) {
            check(allowUnencryptedText) {
                "Не удалось определить E2EE-получателя. Обновите чат."
            }
            null
        } else {
            // From here each missing piece throws IllegalStateException: the key store, owner id,
            // key ownership, the private key, then the repository.
            val keyManager = checkNotNull(e2eeKeyManager) {
                "E2EE недоступно. Повторите после восстановления ключа."
            }
            val userId = checkNotNull(ownerUserId) { "Восстановите E2EE-ключ этого аккаунта." }
            // The stored key must belong to the current owner, so a key left over from another
            // account is never used to encrypt.
            check(keyManager.isKeyOwnedBy(userId)) { "Восстановите E2EE-ключ этого аккаунта." }
            val selfPrivateKey = checkNotNull(keyManager.getPrivateKeyForUser(userId)) {
                "Восстановите E2EE-ключ этого аккаунта."
            }
            val e2ee = checkNotNull(e2eeRepository) { "E2EE недоступно." }
            // The lookup has three results: Available encrypts, Missing throws
            // IllegalStateException, and Failed throws IOException carrying the original cause.
            when (val peerLookup = e2ee.lookupPublicKey(recipientId)) {
                is PublicKeyLookup.Available -> {
                    val peerPublicKey = peerLookup.key
                    // The lookup suspends, so session and key ownership are checked again before encrypting.
                    check(isSessionCurrent() && keyManager.isKeyOwnedBy(userId)) {
                        "Сессия или ключ изменились."
                    }
                    // Encryption runs on the IO dispatcher. The message carries the text, a crypto
                    // version and the current time.
                    withContext(Dispatchers.IO) {
                        encryptMessage(
                            message = EncryptedMessage(
                                text = text,
                                version = CHAT_CRYPTO_VERSION,
                                timestampMs = System.currentTimeMillis()
                            ),
                            selfPrivateKey = selfPrivateKey,
                            peerPublicKey = peerPublicKey
                        )
                    }
                }

                // The peer has no published key, so the send is refused rather than sent as
                // plaintext.
                PublicKeyLookup.Missing -> error("У собеседника нет E2EE-ключа. Сообщение не отправлено.")
                is PublicKeyLookup.Failed -> throw IOException(
                    "Не удалось получить E2EE-ключ. Повторите отправку.",
                    peerLookup.cause
                )
            }
        }
    }


    private suspend fun tryDecrypt(remote: RemoteChatMessage, chatMsg: ChatMessage): ChatMessage? {
        // A message without an iv is treated as plaintext. The null return lets callers keep the
        // mapped message unchanged.
        val iv = remote.iv ?: return null
        // The ciphertext is taken from encryptedText, or else from a non-blank text field. With
        // neither, there is nothing to decrypt, so the method returns null.
        val enc = remote.encryptedText
            ?: remote.text?.takeIf { it.isNotBlank() }
            ?: run {
                Log.w("E2EE", "tryDecrypt: no encryptedText/text for msg ${remote.id}")
                return null
            }
        // Missing dependencies, or a key not owned by the owner, give the placeholder rather than
        // null, because the message is known to be encrypted.
        if (e2eeRepository == null || e2eeKeyManager == null || ownerUserId == null || !e2eeKeyManager.isKeyOwnedBy(ownerUserId)) {
            Log.w("E2EE", "tryDecrypt: E2EE dependencies missing (peerId=$peerId)")
            return encryptedFallback(chatMsg, enc, iv)
        }

        // An ended session also gives the placeholder, so no key is read after the session ends.
        if (!isSessionCurrent()) {
            Log.w("E2EE", "tryDecrypt: E2EE dependencies missing (peerId=$peerId)")
            return encryptedFallback(chatMsg, enc, iv)
        }

        // Key reads, key lookups and decryption all run on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            val myPrivate = e2eeKeyManager.getPrivateKeyForUser(ownerUserId)
            if (myPrivate == null) {
                Log.w("E2EE", "tryDecrypt: local private key is null")
                return@withContext encryptedFallback(chatMsg, enc, iv)
            }

            // Ciphertext and iv are wrapped once and reused for every candidate and derivation.
            val payload = EncryptedPayload(ciphertext = enc, iv = iv)
            // Кандидаты на ключ собеседника: peerId и отправитель сообщения
            val candidates = listOfNotNull(
                if (remote.isMine) peerId else remote.senderId,
                peerId,
                remote.senderId
            ).distinct()

            // Candidates are tried in order, and the first to decrypt wins.
            for (userIdCandidate in candidates) {
                val peerPublicKey = publicKeyForDecryption(userIdCandidate)
                if (peerPublicKey == null) {
                    Log.w("E2EE", "tryDecrypt: peerKey not found for userId=$userIdCandidate")
                    continue
                }
                // runCatching keeps a decrypt failure from escaping, so the legacy derivation can
                // still be tried.
                val primaryResult = runCatching {
                    val sharedKey = E2eeCrypto.deriveSharedKey(myPrivate, peerPublicKey)
                    E2eeCrypto.decrypt(payload, sharedKey)
                }
                var plaintext = primaryResult.getOrNull()
                // This runs only when the primary attempt threw, and replaces plaintext with the
                // legacy result, or null if that fails too.
                primaryResult.exceptionOrNull()?.let { ex ->
                    Log.w("E2EE", "tryDecrypt: primary decrypt failed: ${ex.message}, trying legacy key")
                    val altResult = runCatching {
                        val legacySharedKey = E2eeCrypto.deriveLegacySharedKey(myPrivate, peerPublicKey)
                        E2eeCrypto.decrypt(payload, legacySharedKey)
                    }
                    plaintext = altResult.getOrNull()
                }

                // On success the message shows the plaintext and keeps the ciphertext and iv, and
                // isContentUnavailable is cleared.
                if (plaintext != null) {
                    Log.d("E2EE", "tryDecrypt: success for msg ${remote.id}")
                    return@withContext chatMsg.copy(
                        text = plaintext,
                        encryptedText = enc,
                        iv = iv,
                        isEncrypted = true,
                        isContentUnavailable = false
                    )
                }
            }
            // Reached when no candidate key decrypts the message.
            encryptedFallback(chatMsg, enc, iv)
        }
    }

    // Keeps the ciphertext and iv on the message, so decryptMessage can rebuild it and try again
    // later. The visible text is replaced and isContentUnavailable is set to true.
    private fun encryptedFallback(
        chatMsg: ChatMessage,
        encryptedText: String?,
        iv: String?
    ): ChatMessage {
        return chatMsg.copy(
            text = "Encrypted message",
            encryptedText = encryptedText,
            iv = iv,
            isEncrypted = true,
            isContentUnavailable = true
        )
    }

    // createdAt is parsed as an OffsetDateTime. If parsing throws, fallbackTimestampMs is used,
    // which by default is the current time at mapping.
    private fun RemoteChatMessage.toChatMessage(fallbackTimestampMs: Long = System.currentTimeMillis()): ChatMessage {
        val timestamp = runCatching { OffsetDateTime.parse(createdAt).toInstant().toEpochMilli() }
            .getOrDefault(fallbackTimestampMs)
        // A mediaType is normalized. A mediaUrl with no mediaType falls back to
        // "application/octet-stream". With no mediaUrl at all there is no attachment.
        val normalizedMimeType = mediaType?.let(::normalizeAttachmentMimeType)
            ?: mediaUrl?.let { "application/octet-stream" }
        // Status is Read when the server flag read is set, otherwise Sent. isEncrypted is true if
        // either encryptedText or iv is present.
        return ChatMessage(
            id = id,
            clientRequestId = clientRequestId,
            senderId = senderId,
            senderName = senderName,
            text = text ?: "",
            timestamp = timestamp,
            status = if (read) MessageStatus.Read else MessageStatus.Sent,
            isMine = isMine,
            isEdited = isEdited,
            attachment = mediaUrl?.let { url ->
                val mime = normalizedMimeType ?: return@let null
                // The size is unknown here, so sizeBytes is -1. The attachment counts as a round
                // video if the flag, the media type or the file name says so.
                MessageAttachment(
                    type = attachmentTypeFromMime(mime),
                    url = url,
                    mimeType = mime,
                    sizeBytes = -1L,
                    fileName = mediaName ?: "",
                    isRoundVideo = isRoundVideo ||
                        isRoundVideoMediaType(mediaType) ||
                        isRoundVideoFileName(mediaName)
                )
            },
            reactions = reactions,
            replyToMessageId = replyToMessageId,
            forwardedFrom = forwardedFromSenderName?.let { forwardedName ->
                ForwardedMessageInfo(
                    originalSenderName = forwardedName,
                    originalText = forwardedFromText ?: ""
                )
            },
            encryptedText = encryptedText,
            iv = iv,
            isEncrypted = encryptedText != null || iv != null,
            isPinned = isPinned,
            mentionedUserIds = mentionedUserIds,
            isMentioned = isMentioned,
            commentCount = commentCount,
            viewCount = viewCount,
            contentType = contentType,
            sticker = sticker,
            poll = poll,
            location = location,
            expiresAt = expiresAt?.let { runCatching { OffsetDateTime.parse(it).toInstant().toEpochMilli() }.getOrNull() }
        )
    }

    // Always returns null. This repository does not look up a single chat.
    override suspend fun getChat(threadId: String): ChatItem? = null
}
