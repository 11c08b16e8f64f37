/*
 * Converts chat messages from the core repository model and from realtime events into the
 * feature-level ChatMessage, and keeps a thread's message list consistent as network updates and
 * local changes arrive in any order. reconcileChatMessages upserts the current list and then the
 * incoming items into one working list, matching on clientRequestId or id. It merges matches field
 * by field so attachment data and higher statuses survive, collapses any duplicates a merge
 * exposes, then sorts by timestamp and id. updateChatMessage and removeChatMessage use the same
 * match rule, and the JvmName wrappers and the suspend overload that decrypts through the
 * repository delegate to these functions.
 */
package app.elsalor.messenger.feature.chat

import app.elsalor.messenger.core.common.model.ChatMessage as CoreChatMessage
import app.elsalor.messenger.core.common.model.MessageStatus as CoreMessageStatus
import app.elsalor.messenger.core.common.model.normalizeAttachmentMimeType
import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.data.realtime.RealtimeIncomingMessage
import app.elsalor.messenger.feature.chat.model.AttachmentState
import app.elsalor.messenger.feature.chat.model.ChatMessage
import app.elsalor.messenger.feature.chat.model.MessageStatus
import app.elsalor.messenger.feature.chat.model.Reaction
import java.time.OffsetDateTime

/**
 * Any state other than Content yields an empty list, so callers need not branch on the state type.
 */
fun ChatThreadUiState.messagesOrEmpty(): List<ChatMessage> =
    (this as? ChatThreadUiState.Content)?.messages.orEmpty()

fun ChatThreadUiState.pinnedMessagesOrEmpty(): List<ChatMessage> =
    (this as? ChatThreadUiState.Content)?.pinnedMessages.orEmpty()

fun List<ChatMessage>.toThreadUiState(): ChatThreadUiState =
    if (isEmpty()) {
        // An empty list becomes the Empty state with fixed placeholder text; a non-empty list is
        // wrapped as given, without sorting or deduplication.
        ChatThreadUiState.Empty("Сообщений пока нет", "Напишите первым.")
    } else {
        ChatThreadUiState.Content(messages = this)
    }

/**
 * Сетевые обновления и локальная обратная связь приходят в разном порядке.
 * Эта функция обеспечивает стабильное появление сообщения ровно по одному разу по
 * clientRequestId/id и не теряет локальные вложения вроде кружка.
 */
fun reconcileChatMessages(
    current: List<ChatMessage>,
    incoming: Iterable<ChatMessage>,
): List<ChatMessage> {
    // Despite the name, this is a plain list searched linearly on each upsert, so cost grows with
    // the square of the thread size.
    val byKey = mutableListOf<ChatMessage>()

    // Current messages go first so incoming ones act as the newer side in mergeWith and win for
    // every field they set; duplicates already inside current also collapse here.
    current.forEach { message -> byKey.upsertMessage(message) }
    incoming.forEach { message -> byKey.upsertMessage(message) }

    // Ties on timestamp fall back to string order of id, so ids "a10" and "a2" at the same
    // millisecond sort as "a10" before "a2".
    return byKey.sortedWith(compareBy<ChatMessage> { it.timestamp }.thenBy { it.id })
}

fun updateChatMessage(
    current: List<ChatMessage>,
    messageId: String,
    clientRequestId: String? = null,
    transform: (ChatMessage) -> ChatMessage,
): List<ChatMessage> {
    // Every message matching either key is transformed, not just the first; with a null
    // clientRequestId only the id is compared.
    return current.map { message ->
        if (message.matches(messageId, clientRequestId)) transform(message) else message
    }
}

fun removeChatMessage(
    current: List<ChatMessage>,
    messageId: String,
    clientRequestId: String? = null,
): List<ChatMessage> {
    // Drops every message matching either key, so a local copy and its server copy both disappear.
    return current.filterNot { message -> message.matches(messageId, clientRequestId) }
}

fun CoreChatMessage.toFeatureMessage(): ChatMessage {
    val remoteAttachmentUrl = attachment?.url
    // Only a remote url yields an Uploaded state; without one the state is null.
    val attachmentState: AttachmentState? = remoteAttachmentUrl?.let { url ->
        AttachmentState.Uploaded(url)
    }
    // The remote url is stored as attachmentLocalUri as well, so mergeWith can later rebuild an
    // Uploaded state from it.
    return ChatMessage(
        id = id,
        clientRequestId = clientRequestId,
        senderId = senderId,
        senderName = senderName,
        text = text,
        timestamp = timestamp,
        status = status.toFeatureStatus(),
        isMine = isMine,
        isEdited = isEdited,
        attachmentState = attachmentState,
        attachmentLocalUri = remoteAttachmentUrl,
        attachmentMimeType = attachment?.mimeType?.let { mimeType -> normalizeAttachmentMimeType(mimeType) },
        attachmentFileName = attachment?.fileName,
        isRoundVideo = attachment?.isRoundVideo ?: false,
        reactions = reactions.map { reaction ->
            Reaction(
                emoji = reaction.emoji,
                count = reaction.count,
                userIds = reaction.userIds,
            )
        },
        replyToMessageId = replyToMessageId,
        forwardedFrom = forwardedFrom,
        isPinned = isPinned,
        commentCount = commentCount,
        viewCount = viewCount,
        contentType = contentType,
        sticker = sticker,
        poll = poll,
        location = location,
        expiresAt = expiresAt,
    )
}

fun RealtimeIncomingMessage.toFeatureMessage(): ChatMessage {
    // A createdAt that fails to parse falls back to the current clock time, which places the
    // message at the end after sorting.
    val timestampMillis = runCatching { OffsetDateTime.parse(createdAt).toInstant().toEpochMilli() }
        .getOrElse { System.currentTimeMillis() }
    // A given mediaType is normalized; a url with no type gets the generic octet-stream type so
    // the attachment still counts as uploaded; with neither, the type stays null.
    val normalizedMimeType = mediaType
        ?.let { normalizeAttachmentMimeType(it) }
        ?: when {
            mediaUrl != null -> "application/octet-stream"
            else -> null
        }
    // Own messages start as Sent and others as Read; the read flag is not consulted here, and
    // forwardedFrom and viewCount are not passed.
    return ChatMessage(
        id = id,
        clientRequestId = clientRequestId,
        senderId = senderId,
        senderName = senderName,
        text = text.orEmpty(),
        timestamp = timestampMillis,
        status = if (isMine) MessageStatus.Sent else MessageStatus.Read,
        isMine = isMine,
        isEdited = isEdited,
        attachmentState = mediaUrl
            ?.takeIf { normalizedMimeType != null }
            ?.let { AttachmentState.Uploaded(it) },
        attachmentLocalUri = mediaUrl,
        attachmentMimeType = normalizedMimeType,
        attachmentFileName = mediaName,
        isRoundVideo = isRoundVideo,
        reactions = reactions.map { reaction ->
            Reaction(
                emoji = reaction.emoji,
                count = reaction.count,
                userIds = reaction.userIds,
            )
        },
        replyToMessageId = replyToMessageId,
        isPinned = isPinned,
        commentCount = commentCount,
        contentType = contentType,
        sticker = sticker,
        poll = poll,
        location = location,
        expiresAt = expiresAt?.let { raw ->
            runCatching { OffsetDateTime.parse(raw).toInstant().toEpochMilli() }.getOrNull()
        },
    )
}

/**
 * The stored entry is treated as older and the argument as newer. A merge can give an entry a
 * clientRequestId it lacked: with {id "s1"} and {id "t", clientRequestId "c1"} stored, incoming
 * {id "s1", clientRequestId "c1"} merges into the first, which now matches the second, so the
 * duplicate pass is needed.
 */
private fun MutableList<ChatMessage>.upsertMessage(message: ChatMessage) {
    val index = indexOfFirst { existing -> existing.isSameMessageAs(message) }
    if (index >= 0) {
        val newer = get(index).mergeWith(message)
        set(index, newer)
    } else {
        add(message)
    }
    deduplicateMessages()
}

private fun MutableList<ChatMessage>.deduplicateMessages() {
    var index = 0
    while (index < size) {
        val current = get(index)
        // After a merge the index is not advanced, so the same entry is checked again for further
        // duplicates.
        val duplicateIndex = indexOfFirstDuplicate(index, current)
        if (duplicateIndex >= 0) {
            // The earlier position is treated as older and the later as newer; the merged item
            // keeps the earlier position.
            val merged = current.mergeWith(get(duplicateIndex))
            set(index, merged)
            removeAt(duplicateIndex)
        } else {
            index += 1
        }
    }
}

private fun MutableList<ChatMessage>.indexOfFirstDuplicate(afterIndex: Int, message: ChatMessage): Int {
    for (i in (afterIndex + 1) until size) {
        if (get(i).isSameMessageAs(message)) return i
    }
    return -1
}

/**
 * Two null clientRequestIds never count as a match. The relation is not transitive, which is why
 * deduplication repeats until no pair matches.
 */
private fun ChatMessage.isSameMessageAs(other: ChatMessage): Boolean =
    (clientRequestId != null && clientRequestId == other.clientRequestId) || id == other.id

/**
 * The parameter shadows the property, so this. is needed to read the message's own
 * clientRequestId.
 */
private fun ChatMessage.matches(messageId: String, clientRequestId: String?): Boolean =
    (clientRequestId != null && this.clientRequestId == clientRequestId) || id == messageId

private fun ChatMessage.mergeWith(newer: ChatMessage): ChatMessage {
    // Newer non-null attachment fields win, so a locally recorded uri survives a server update
    // that omits it.
    val mergedLocalUri = newer.attachmentLocalUri ?: attachmentLocalUri
    val mergedMime = newer.attachmentMimeType ?: attachmentMimeType
    val mergedFileName = newer.attachmentFileName ?: attachmentFileName
    val mergedIsRound = newer.isRoundVideo || isRoundVideo
    // The newer explicit state wins; otherwise an Uploaded state is rebuilt when both uri and type
    // are known, else the older state is kept.
    val mergedAttachmentState = newer.attachmentState
        ?: if (mergedLocalUri != null && mergedMime != null) AttachmentState.Uploaded(mergedLocalUri) else attachmentState
    // Blank strings and non-positive timestamps fall back to older values, booleans are OR-ed, and
    // commentCount takes the maximum. Status keeps the higher rank, so an older Read beats a newer
    // Sent. isPinned and contentType always come from newer.
    return newer.copy(
        clientRequestId = newer.clientRequestId ?: clientRequestId,
        senderId = newer.senderId.ifBlank { senderId },
        senderName = newer.senderName.ifBlank { senderName },
        text = newer.text.ifBlank { text },
        timestamp = newer.timestamp.takeIf { it > 0 } ?: timestamp,
        status = listOf(status, newer.status).maxBy { it.rank() },
        isMine = newer.isMine || isMine,
        isEdited = newer.isEdited || isEdited,
        attachmentState = mergedAttachmentState,
        attachmentLocalUri = mergedLocalUri,
        attachmentMimeType = mergedMime,
        attachmentFileName = mergedFileName,
        isRoundVideo = mergedIsRound,
        replyToMessageId = newer.replyToMessageId ?: replyToMessageId,
        forwardedFrom = newer.forwardedFrom ?: forwardedFrom,
        isPinned = newer.isPinned,
        commentCount = maxOf(commentCount, newer.commentCount),
        contentType = newer.contentType,
        sticker = newer.sticker ?: sticker,
        poll = newer.poll ?: poll,
        location = newer.location ?: location,
        expiresAt = newer.expiresAt ?: expiresAt,
    )
}

/**
 * The ranks give the order maxBy uses; a status never moves backwards through a merge.
 */
private fun MessageStatus.rank(): Int = when (this) {
    MessageStatus.Sending -> 0
    MessageStatus.Sent -> 1
    MessageStatus.Delivered -> 2
    MessageStatus.Read -> 3
}

private fun CoreMessageStatus.toFeatureStatus(): MessageStatus = when (this) {
    CoreMessageStatus.Sending -> MessageStatus.Sending
    CoreMessageStatus.Sent -> MessageStatus.Sent
    CoreMessageStatus.Delivered -> MessageStatus.Delivered
    CoreMessageStatus.Read -> MessageStatus.Read
}

/**
 * An extension compiles to a static method with the same JVM signature as the two-argument
 * top-level function, so a distinct JvmName avoids the clash.
 */
@JvmName("reconcileInto")
fun List<ChatMessage>.reconcileChatMessages(incoming: Iterable<ChatMessage>): List<ChatMessage> =
    reconcileChatMessages(this, incoming)

@JvmName("updateIn")
fun List<ChatMessage>.updateChatMessage(
    messageId: String,
    clientRequestId: String? = null,
    transform: (ChatMessage) -> ChatMessage,
): List<ChatMessage> = updateChatMessage(this, messageId, clientRequestId, transform)

@JvmName("removeFrom")
fun List<ChatMessage>.removeChatMessage(messageId: String, clientRequestId: String? = null): List<ChatMessage> =
    removeChatMessage(this, messageId, clientRequestId)

/**
 * The same signature clash applies to these overloads and their extension counterparts.
 */
@JvmName("coreToFeatureMessage")
fun toFeatureMessage(message: CoreChatMessage): ChatMessage = message.toFeatureMessage()

@JvmName("realtimeToFeatureMessage")
fun toFeatureMessage(message: RealtimeIncomingMessage): ChatMessage = message.toFeatureMessage()

/**
 * Maps a realtime message and lets the repository decrypt its text; a message that arrived as
 * plain text comes back unchanged.
 */
suspend fun toFeatureMessage(message: RealtimeIncomingMessage, repository: ChatRepository): ChatMessage {
    // Mapping first lets the parsed timestamp be reused in the core message passed for decryption.
    val mapped = message.toFeatureMessage()
    val decrypted = repository.decryptMessage(
        CoreChatMessage(
            id = message.id,
            clientRequestId = message.clientRequestId,
            senderId = message.senderId,
            senderName = message.senderName,
            text = message.text.orEmpty(),
            timestamp = mapped.timestamp,
            status = if (message.read) CoreMessageStatus.Read else CoreMessageStatus.Sent,
            isMine = message.isMine,
            encryptedText = message.encryptedText,
            iv = message.iv,
            isEncrypted = message.encryptedText != null,
        ),
    )
    // Only text and isContentUnavailable come from the decrypted result; every other field keeps
    // the mapped value.
    return mapped.copy(text = decrypted.text, isContentUnavailable = decrypted.isContentUnavailable)
}
