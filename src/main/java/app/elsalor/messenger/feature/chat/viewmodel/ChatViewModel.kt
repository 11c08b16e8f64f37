/*
 * Holds the message list of one chat thread as a StateFlow and applies every user action
 * optimistically: the list changes at once, a coroutine in viewModelScope calls ChatRepository,
 * and the reply either merges the server copy or rolls the change back. Every change reads the
 * list through currentMessages and writes a new ChatThreadUiState through applyMessages, so the
 * state flow is the only store of messages. Side maps keyed by message id or client request id
 * keep what is needed to undo an edit or delete, and to retry or cancel an upload. loadMessages
 * runs from init, so the first state after Loading comes from the repository or an error.
 */
package app.elsalor.messenger.feature.chat.viewmodel

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.elsalor.messenger.core.common.model.MessageContentType
import app.elsalor.messenger.core.common.model.Sticker
import app.elsalor.messenger.core.common.model.StickerMessagePayload
import app.elsalor.messenger.core.common.model.StickerPack
import app.elsalor.messenger.core.common.model.UserStickerState
import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.data.chat.repository.createChatRepository
import app.elsalor.messenger.feature.chat.ChatThreadUiState
import app.elsalor.messenger.feature.chat.messagesOrEmpty
import app.elsalor.messenger.feature.chat.model.AttachmentState
import app.elsalor.messenger.feature.chat.model.ChatMessage
import app.elsalor.messenger.feature.chat.model.MessageStatus
import app.elsalor.messenger.feature.chat.reconcileChatMessages
import app.elsalor.messenger.feature.chat.removeChatMessage
import app.elsalor.messenger.feature.chat.toFeatureMessage
import app.elsalor.messenger.feature.chat.toThreadUiState
import app.elsalor.messenger.feature.chat.updateChatMessage
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ChatViewModel(
    private val threadId: String,
    private val chatRepository: ChatRepository,
) : ViewModel() {

    /**
     * Starts as Loading; after that it holds whatever applyMessages or loadMessages last set.
     */
    private val _uiState = MutableStateFlow<ChatThreadUiState>(ChatThreadUiState.Loading)
    val uiState: StateFlow<ChatThreadUiState> = _uiState.asStateFlow()

    /**
     * Running upload coroutine per client request id, so cancelAttachment can cancel it; each job
     * removes its own entry in its finally block.
     */
    private val uploadJobs = LinkedHashMap<String, Job>()
    /**
     * Text and edited flag from before an optimistic edit, keyed by message id; the failure branch
     * restores them only while the entry still exists.
     */
    private val pendingEdits = LinkedHashMap<String, PendingEdit>()
    /**
     * Message removed optimistically, kept until the server confirms the delete so it can be
     * merged back on failure.
     */
    private val pendingDeletes = LinkedHashMap<String, PendingDelete>()
    /**
     * Upload parameters per client request id, kept while the upload is unconfirmed so
     * retryAttachment can resend with the same id; removed on success or cancel, kept on failure.
     */
    private val retrySpecs = LinkedHashMap<String, UploadSpec>()
    /**
     * Null until a fetch succeeds; recordStickerUsage replaces it with each updated state.
     */
    @Volatile
    private var cachedStickerState: UserStickerState? = null

    init {
        loadMessages()
    }

    /**
     * Resets to Loading first, so a reload hides the current messages, optimistic ones included,
     * until the fetch ends; on failure the detail falls back to a fixed hint when the exception
     * message is null or blank.
     */
    fun loadMessages() {
        _uiState.value = ChatThreadUiState.Loading
        viewModelScope.launch {
            try {
                val messages = chatRepository.getMessages(threadId).map { it.toFeatureMessage() }
                applyMessages(messages)
            } catch (error: Exception) {
                _uiState.value = ChatThreadUiState.Error(
                    "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0437\u0430\u0433\u0440\u0443\u0437\u0438\u0442\u044c \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u044f",
                    error.message?.takeIf { it.isNotBlank() } ?: "Check your connection and try again.",
                )
            }
        }
    }

    /**
     * The optimistic copy uses the client request id as both its id and its client request id,
     * which is why the failure path removes it by that value twice.
     */
    fun sendMessage(text: String, replyToMessageId: String? = null) {
        val clientRequestId = UUID.randomUUID().toString()
        // Shown immediately and later replaced by the server copy with the same client request id.
        val optimisticMessage = ChatMessage(
            clientRequestId,
            clientRequestId,
            "me",
            "You",
            text,
            System.currentTimeMillis(),
            MessageStatus.Sending,
            true,
            replyToMessageId = replyToMessageId,
        )
        // Merged before the coroutine starts, so the message shows while the request is still
        // pending.
        mergeIncomingMessages(optimisticMessage)
        viewModelScope.launch {
            try {
                val sentMessage =
                    chatRepository.sendMessage(threadId, text, clientRequestId, replyToMessageId).toFeatureMessage()
                mergeIncomingMessages(sentMessage)
            } catch (error: Exception) {
                // A failed send drops the optimistic message rather than marking it failed; text
                // messages keep no retry data.
                removeMessage(clientRequestId, clientRequestId)
            }
        }
    }

    /**
     * Whitespace-only text is ignored, and an unknown id returns without any request. Example: "
     * hi " is shown and sent as "hi".
     */
    fun editMessage(messageId: String, newText: String) {
        val trimmedText = newText.trim()
        if (trimmedText.isEmpty()) return

        val current = currentMessages().firstOrNull { it.id == messageId } ?: return
        // Recorded before the optimistic update, so a failure restores the text and flag as they
        // were just before this edit.
        pendingEdits[messageId] = PendingEdit(
            originalText = current.text,
            wasEdited = current.isEdited,
        )
        updateMessageText(messageId, trimmedText, isEdited = true)

        viewModelScope.launch {
            try {
                val updated = chatRepository.editMessage(messageId, trimmedText).toFeatureMessage()
                pendingEdits.remove(messageId)
                updateMessageText(
                    messageId = messageId,
                    text = updated.text.ifBlank { trimmedText },
                    isEdited = true,
                )
            } catch (error: Exception) {
                // A missing entry means success or deleteMessage already removed it, so nothing is
                // rolled back.
                val pendingEdit = pendingEdits.remove(messageId) ?: return@launch
                updateMessageText(
                    messageId = messageId,
                    text = pendingEdit.originalText,
                    isEdited = pendingEdit.wasEdited,
                )
            }
        }
    }

    /**
     * The message disappears at once; its pendingEdits entry is dropped so a still-running edit
     * that fails finds no text to restore.
     */
    fun deleteMessage(messageId: String) {
        val current = currentMessages().firstOrNull { it.id == messageId } ?: return
        pendingDeletes[messageId] = PendingDelete(current)
        pendingEdits.remove(messageId)
        removeMessage(messageId)

        viewModelScope.launch {
            try {
                chatRepository.deleteMessage(messageId)
                pendingDeletes.remove(messageId)
            } catch (error: Exception) {
                val pendingDelete = pendingDeletes.remove(messageId) ?: return@launch
                // The saved copy goes back through the same merge path as messages from the
                // server.
                mergeIncomingMessages(pendingDelete.message)
            }
        }
    }

    /**
     * The placeholder is keyed by the client request id, which also keys retrySpecs and uploadJobs
     * until the server copy arrives. Its file name is the URI's last path segment, or empty when
     * there is none.
     */
    fun sendAttachment(localUri: Uri, mimeType: String, caption: String?, replyToMessageId: String? = null, isRoundVideo: Boolean = false) {
        val clientRequestId = UUID.randomUUID().toString()
        retrySpecs[clientRequestId] = UploadSpec(localUri, mimeType, caption, replyToMessageId, isRoundVideo)
        mergeIncomingMessages(
            ChatMessage(
                clientRequestId,
                clientRequestId,
                "me",
                "You",
                caption ?: "",
                System.currentTimeMillis(),
                MessageStatus.Sending,
                true,
                attachmentState = AttachmentState.Uploading(0f),
                attachmentLocalUri = localUri.toString(),
                attachmentMimeType = mimeType,
                attachmentFileName = localUri.lastPathSegment.orEmpty(),
                isRoundVideo = isRoundVideo,
                replyToMessageId = replyToMessageId,
            ),
        )

        // Progress callbacks rewrite the placeholder's Uploading value, so the list state changes
        // on each reported step.
        val job = viewModelScope.launch {
            try {
                val sentMessage = chatRepository.sendAttachment(
                    threadId = threadId,
                    localUri = localUri,
                    mimeType = mimeType,
                    text = caption.orEmpty(),
                    clientRequestId = clientRequestId,
                    onProgress = { progress ->
                        updateAttachmentState(clientRequestId, AttachmentState.Uploading(progress))
                    },
                    replyToMessageId = replyToMessageId,
                    isRoundVideo = isRoundVideo,
                ).toFeatureMessage()
                retrySpecs.remove(clientRequestId)
                mergeIncomingMessages(sentMessage)
            } catch (error: Exception) {
                // Cancellation is rethrown so cancelAttachment ends the coroutine instead of the
                // upload being marked Failed.
                if (error is CancellationException) throw error
                updateAttachmentState(
                    messageId = clientRequestId,
                    state = AttachmentState.Failed(
                        error.message?.takeIf { it.isNotBlank() } ?: "Upload failed",
                    ),
                )
            } finally {
                // Runs on success, failure and cancellation alike; after a failure the retry spec
                // stays so the user can retry.
                uploadJobs.remove(clientRequestId)
            }
        }
        uploadJobs[clientRequestId] = job
    }

    /**
     * Voice notes are audio/mp4 attachments with no caption, so they share the upload, retry and
     * cancel paths.
     */
    fun sendVoiceMessage(uri: Uri) {
        sendAttachment(uri, "audio/mp4", null)
    }

    /**
     * Round videos take the same path with isRoundVideo set, which reaches the repository and is
     * kept for a retry.
     */
    fun sendRoundVideo(uri: Uri) {
        sendAttachment(uri, "video/mp4", null, isRoundVideo = true)
    }

    /**
     * The local payload is built from the sticker so the placeholder can render before the server
     * replies; animated stickers are tagged lottie, others png.
     */
    fun sendSticker(sticker: Sticker) {
        val clientRequestId = UUID.randomUUID().toString()
        val payload = StickerMessagePayload(
            stickerId = sticker.id,
            packId = sticker.packId,
            format = if (sticker.isAnimated) "lottie" else "png",
            previewUrl = sticker.thumbnailUrl,
            assetUrl = sticker.url,
            emoji = sticker.emoji,
        )
        mergeIncomingMessages(
            ChatMessage(
                clientRequestId,
                clientRequestId,
                "me",
                "You",
                "",
                System.currentTimeMillis(),
                MessageStatus.Sending,
                true,
                contentType = MessageContentType.Sticker,
                sticker = payload,
            ),
        )
        viewModelScope.launch {
            try {
                val message = chatRepository.sendSticker(threadId, sticker, clientRequestId).toFeatureMessage()
                mergeIncomingMessages(message)
                // Usage is recorded only after the server accepted the sticker.
                recordStickerUsage(sticker.id)
            } catch (error: Exception) {
                removeMessage(clientRequestId, clientRequestId)
            }
        }
    }

    suspend fun getStickerPacks(): List<StickerPack> {
        // Any exception from the repository yields an empty list.
        return runCatching { chatRepository.getStickerPacks() }.getOrDefault(emptyList())
    }

    suspend fun getUserStickerState(): UserStickerState {
        // The first successful result is kept for the life of this view model; a failed fetch
        // returns an empty state without caching it.
        cachedStickerState?.let { return it }
        val state = runCatching { chatRepository.getUserStickerState() }.getOrNull()
            ?: return UserStickerState(emptyList(), emptyList(), emptyMap())
        cachedStickerState = state
        return state
    }

    private fun recordStickerUsage(stickerId: String) {
        viewModelScope.launch {
            val current = cachedStickerState
                ?: runCatching { chatRepository.getUserStickerState() }.getOrNull()
                ?: return@launch
            // Moves the sticker to the front without duplicates and keeps at most 20. Example:
            // recents [b, a, c] with sticker a become [a, b, c].
            val recent = (listOf(stickerId) + current.recentStickerIds.filter { it != stickerId }).take(20)
            val usageCounts = current.usageCounts.toMutableMap()
            // A first use starts the count at 1.
            usageCounts[stickerId] = (usageCounts[stickerId] ?: 0) + 1
            val updated = current.copy(recentStickerIds = recent, usageCounts = usageCounts)
            // The cache is updated before the save and a failed save is ignored, so the local
            // state can run ahead of the server.
            cachedStickerState = updated
            runCatching { chatRepository.updateUserStickerState(updated) }
        }
    }

    /**
     * Only ids with a stored spec can retry, so a finished or cancelled upload is a no-op. The
     * resend reuses the message id as the client request id, so the reply replaces the same
     * placeholder.
     */
    fun retryAttachment(messageId: String) {
        val spec = retrySpecs[messageId] ?: return
        updateAttachmentState(messageId, AttachmentState.Uploading(0f))
        val job = viewModelScope.launch {
            try {
                val sentMessage = chatRepository.sendAttachment(
                    threadId = threadId,
                    localUri = spec.uri,
                    mimeType = spec.mimeType,
                    text = spec.caption.orEmpty(),
                    clientRequestId = messageId,
                    onProgress = { progress ->
                        updateAttachmentState(messageId, AttachmentState.Uploading(progress))
                    },
                    replyToMessageId = spec.replyToMessageId,
                    isRoundVideo = spec.isRoundVideo,
                ).toFeatureMessage()
                retrySpecs.remove(messageId)
                mergeIncomingMessages(sentMessage)
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                updateAttachmentState(
                    messageId = messageId,
                    state = AttachmentState.Failed(
                        error.message?.takeIf { it.isNotBlank() } ?: "Upload failed",
                    ),
                )
            } finally {
                uploadJobs.remove(messageId)
            }
        }
        uploadJobs[messageId] = job
    }

    /**
     * Cancels the job, drops the spec so retry stops working for this id, and removes the
     * placeholder from the list.
     */
    fun cancelAttachment(messageId: String) {
        uploadJobs[messageId]?.cancel()
        uploadJobs.remove(messageId)
        retrySpecs.remove(messageId)
        removeMessage(messageId, messageId)
    }

    /**
     * The id is passed as both message id and client request id, matching placeholders, which
     * carry the same value in both.
     */
    private fun updateAttachmentState(messageId: String, state: AttachmentState) {
        applyMessages(
            currentMessages().updateChatMessage(
                messageId = messageId,
                clientRequestId = messageId,
            ) { msg ->
                msg.copy(attachmentState = state)
            },
        )
    }

    /**
     * Matches by message id only, since edits apply to messages the server already holds.
     */
    private fun updateMessageText(messageId: String, text: String, isEdited: Boolean) {
        applyMessages(
            currentMessages().updateChatMessage(messageId = messageId) { msg ->
                msg.copy(text = text, isEdited = isEdited)
            },
        )
    }

    /**
     * Callers removing an optimistic message pass the same value twice; deleteMessage passes only
     * the message id.
     */
    private fun removeMessage(messageId: String, clientRequestId: String? = null) {
        applyMessages(
            currentMessages().removeChatMessage(
                messageId = messageId,
                clientRequestId = clientRequestId,
            ),
        )
    }

    private fun currentMessages(): List<ChatMessage> {
        return _uiState.value.messagesOrEmpty()
    }

    private fun mergeIncomingMessages(vararg incoming: ChatMessage) {
        applyMessages(
            currentMessages().reconcileChatMessages(incoming.toList()),
        )
    }

    /**
     * Rebuilds the whole UI state from the list, so every change replaces the state object rather
     * than mutating it.
     */
    private fun applyMessages(messages: List<ChatMessage>) {
        _uiState.value = messages.toThreadUiState()
    }

    companion object {
        /**
         * The repository is built from the application context, so the view model keeps no
         * reference to the caller's context; modelClass is not checked, and a ChatViewModel is
         * returned for any request.
         */
        fun factory(
            context: Context,
            threadId: String,
            apiBaseUrl: String,
            token: String,
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return ChatViewModel(
                    threadId = threadId,
                    chatRepository = createChatRepository(context.applicationContext, apiBaseUrl, token),
                ) as T
            }
        }
    }

    /**
     * Snapshot used to undo one optimistic edit.
     */
    private data class PendingEdit(
        val originalText: String,
        val wasEdited: Boolean,
    )

    /**
     * Whole message as shown before the optimistic delete, merged back if the server rejects it.
     */
    private data class PendingDelete(
        val message: ChatMessage,
    )

    /**
     * Arguments of the first sendAttachment call, replayed by retryAttachment.
     */
    private data class UploadSpec(
        val uri: Uri,
        val mimeType: String,
        val caption: String?,
        val replyToMessageId: String? = null,
        val isRoundVideo: Boolean = false,
    )
}
