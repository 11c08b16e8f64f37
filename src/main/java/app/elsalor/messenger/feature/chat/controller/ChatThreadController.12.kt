package app.elsalor.messenger.feature.chat.controller

import app.elsalor.messenger.core.common.model.Sticker
import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.feature.chat.ChatSnapshotJournal
import app.elsalor.messenger.feature.chat.model.AttachmentState
import app.elsalor.messenger.feature.chat.model.ChatMessage
import app.elsalor.messenger.feature.chat.model.MessageStatus
import app.elsalor.messenger.feature.chat.removeChatMessage
import app.elsalor.messenger.feature.chat.toFeatureMessage
import app.elsalor.messenger.feature.chat.updateChatMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

internal class ChatThreadController(
    private val threadId: String,
    private val repository: ChatRepository,
    private val scope: CoroutineScope
) {
    private var loadGeneration = 0L
    private val _disabledReactionEmojis = MutableStateFlow<List<String>>(emptyList())
    val disabledReactionEmojis: StateFlow<List<String>> = _disabledReactionEmojis.asStateFlow()

    private val journal = ChatSnapshotJournal()
    private val uploadJobs = mutableMapOf<String, Job>()
    private val pendingEdits = mutableMapOf<String, PendingEdit>()
    private val retrySpecs = mutableMapOf<String, UploadSpec>()

    private companion object

    fun retryAttachment(messageId: String) {
        val spec = retrySpecs[messageId] ?: return
        updateAttachmentState(messageId, AttachmentState.Uploading(0f))
        val job = scope.launch {
            try {
                val sent = repository.sendAttachment(threadId, spec.attachment.uri, spec.attachment.mimeType, spec.caption, messageId, { fraction ->
                    updateAttachmentState(messageId, AttachmentState.Uploading(fraction))
                },
                    spec.replyToMessageId,
                    spec.isRoundVideo
                ).toFeatureMessage()
                // The spec is dropped only after a successful send. After a failure it stays, so
                // retryAttachment can be called again.
                retrySpecs.remove(messageId)
                mergeIncomingMessages(sent)
            } catch (throwable: Exception) {
                // Cancellation from cancelAttachment or cancel() must propagate, so the attachment
                // is not marked Failed after the user has removed it.
                if (throwable is CancellationException) throw throwable
                val message = throwable.message?.takeIf { it.isNotBlank() } ?: "Загрузка не удалась"
                updateAttachmentState(messageId, AttachmentState.Failed(message))
            } finally {
                uploadJobs.remove(messageId)
            }
        }
        // The map entry lets cancelAttachment reach the running upload. The finally block removes
        // it when the job ends in any way.
        uploadJobs[messageId] = job
    }

    fun cancelAttachment(messageId: String) {
        uploadJobs[messageId]?.cancel()
        uploadJobs.remove(messageId)
        retrySpecs.remove(messageId)
        // Passing messageId as the client request id also removes any copy that is matched by that
        // id.
        removeMessage(messageId, clientRequestId = messageId)
    }

    fun updateChannelPostCommentCount(postId: String, commentCount: Int) {
        applyMessages(updateChatMessage(currentMessages(), postId) { it.copy(commentCount = commentCount) })
    }

    suspend fun deleteSelectedMessage(messageId: String) {
        val target = currentMessages().firstOrNull { it.id == messageId }
        // A message missing from the local list may still be deleted. Only a known message that
        // belongs to someone else is rejected.
        require(target == null || target.isMine) { "Можно удалять только свои сообщения" }
        // The server delete runs first. If it throws, the local list and pending edits stay
        // unchanged.
        repository.deleteMessage(messageId)
        pendingEdits.remove(messageId)
        removeMessage(messageId)
    }

    suspend fun forwardMessage(targetChatId: String, messageId: String, clientRequestId: String, targetRepository: ChatRepository) {
        val source = currentMessages().firstOrNull { it.id == messageId } ?: error("Сообщение больше недоступно")
        require(!source.isExpiredNotice && !source.isContentUnavailable && source.status != MessageStatus.Sending) {
            "Сообщение недоступно для пересылки"
        }
        val location = source.location
        val poll = source.poll
        val sticker = source.sticker
        // Location, poll and sticker are checked in that order. Each one returns early, so they
        // are forwarded without the text header.
        if (location != null) {
            targetRepository.shareLocation(targetChatId, location.lat, location.lng, location.label, clientRequestId)
            return
        }
        if (poll != null) {
            targetRepository.createPoll(targetChatId, poll.question, poll.options.map { it.text }, poll.allowsMultiple, poll.isAnonymous, clientRequestId)
            return
        }
        if (sticker != null) {
            // Missing URLs and emoji become empty strings. The flag is true for every format
            // except "webp", including a null format.
            targetRepository.sendSticker(targetChatId, Sticker(sticker.stickerId, sticker.packId, sticker.assetUrl.orEmpty(), sticker.previewUrl.orEmpty(), sticker.emoji.orEmpty(), sticker.format != "webp"), clientRequestId)
            return
        }
        val forwardedText = buildString {
            appendLine("↩ Переслано от ${source.senderName.ifBlank { source.senderId }}:")
            append(source.text)
        }
        val attachmentUrl = source.attachmentLocalUri
        val mimeType = source.attachmentMimeType
        if (attachmentUrl != null && mimeType != null) {
            // Round videos are sent with the "round-video" type instead of their real MIME type.
            val normalizedMimeType = if (source.isRoundVideo) "round-video" else mimeType
            targetRepository.sendAttachmentByUrl(targetChatId, attachmentUrl, normalizedMimeType, source.attachmentFileName.orEmpty(), forwardedText, clientRequestId)
            return
        }
        targetRepository.sendMessage(targetChatId, forwardedText, clientRequestId)
    }

    fun cancel() {
        stopLocalTyping()
        clearTypingUsers()
        loadGeneration += 1L
        // This also cancels the running upload jobs, which rethrow the cancellation.
        scope.cancel()
    }

    private fun updateAttachmentState(messageId: String, state: AttachmentState) {
        applyMessages(updateChatMessage(currentMessages(), messageId, messageId) { it.copy(attachmentState = state) })
    }

    private fun updateMessageText(messageId: String, text: String, isEdited: Boolean) {
        // The journal and the live list get the same edit, so later snapshots keep it.
        journal.record { source ->
            updateChatMessage(source, messageId) { message ->
                message.copy(text = text, isEdited = isEdited)
            }
        }
        applyMessages(updateChatMessage(currentMessages(), messageId) { it.copy(text = text, isEdited = isEdited) })
    }

    private fun removeMessage(messageId: String, clientRequestId: String? = null) {
        journal.delete(messageId)
        val remaining = currentMessages().removeChatMessage(messageId, clientRequestId)
        // Pinned entries are matched by id, or by client request id when one is given.
        val remainingPinned = currentPinnedMessages().filterNot { it.id == messageId || (clientRequestId != null && it.clientRequestId == clientRequestId) }
        applyMessages(remaining, remainingPinned)
    }

    fun loadDisabledReactionEmojis() {
        scope.launch {
            // Any failure leaves an empty list.
            _disabledReactionEmojis.value = runCatching {
                repository.getDisabledReactionEmojis(threadId)
            }.getOrDefault(emptyList())
        }
    }

}
