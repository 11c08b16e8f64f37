package app.elsalor.messenger.feature.chat.controller

import app.elsalor.messenger.core.common.model.UserStickerState
import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.data.chat.outbox.ChatOutbox
import app.elsalor.messenger.feature.chat.AttachmentSelection
import app.elsalor.messenger.feature.chat.model.AttachmentState
import app.elsalor.messenger.feature.chat.model.ChatMessage
import app.elsalor.messenger.feature.chat.model.MessageStatus
import app.elsalor.messenger.feature.chat.toFeatureMessage
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ChatThreadController(
    internal val threadId: String,
    internal val repository: ChatRepository,
    private val scope: CoroutineScope,
    private val outbox: ChatOutbox?,
    private val uploadJobs: MutableMap<String, Job>,
    private val retrySpecs: MutableMap<String, UploadSpec>,
) {

    @Volatile
    private var cachedStickerState: UserStickerState? = null

    // ── Sticker favorites ────────────────────────────────────────────────────

    suspend fun toggleFavoriteSticker(stickerId: String) {
        // The fetched state, or the empty fallback if the fetch fails, gets cached below, so later
        // toggles do not fetch again.
        val currentState = cachedStickerState ?: runCatching { repository.getUserStickerState() }
            .getOrElse { UserStickerState(emptyList(), emptyList(), emptyMap()) }
        val newFavorites = if (stickerId in currentState.favoriteStickerIds) {
            currentState.favoriteStickerIds - stickerId
        } else {
            currentState.favoriteStickerIds + stickerId
        }
        val newState = currentState.copy(favoriteStickerIds = newFavorites)
        // The cache is updated before saving, and a failed save is ignored, so the cached state
        // stays ahead of the repository.
        cachedStickerState = newState
        runCatching { repository.updateUserStickerState(newState) }
    }

    private fun recordStickerUsage(stickerId: String) {
        // Nothing is fetched here: if no state is cached yet, counting starts from empty lists and
        // an empty map.
        val currentState = cachedStickerState ?: UserStickerState(emptyList(), emptyList(), emptyMap())
        // Most recent first, without duplicates, capped at 20 entries
        val newRecent = (listOf(stickerId) + currentState.recentStickerIds.filter { it != stickerId }).take(20)
        val newUsageCounts = currentState.usageCounts.toMutableMap().apply {
            this[stickerId] = (this[stickerId] ?: 0) + 1
        }
        val newState = currentState.copy(recentStickerIds = newRecent, usageCounts = newUsageCounts)
        cachedStickerState = newState
        scope.launch {
            runCatching { repository.updateUserStickerState(newState) }
        }
    }

    fun sendAttachment(
        attachment: AttachmentSelection,
        caption: String?,
        replyToMessageId: String? = null,
        isRoundVideo: Boolean = false,
    ) {
        val live = outbox
        // With an outbox, the media is handed to submitMedia, with no placeholder, retry spec or
        // tracked job here.
        if (live != null) {
            scope.launch {
                submitMedia(attachment.uri, attachment.mimeType, caption, replyToMessageId, isRoundVideo || attachment.isRoundVideo)
            }
            return
        }
        // This id keys the placeholder, the retry spec, the upload job and the clientRequestId
        // sent to the repository.
        val requestId = UUID.randomUUID().toString()
        retrySpecs[requestId] = UploadSpec(
            attachment,
            caption,
            replyToMessageId,
            isRoundVideo,
        )
        // Optimistic placeholder shown until the upload completes
        val optimistic = ChatMessage(
            id = requestId,
            threadId = requestId,
            senderId = "me",
            senderDisplayName = "Вы",
            content = caption.orEmpty(),
            timestampEpochMillis = System.currentTimeMillis(),
            status = MessageStatus.Sending,
            fromCurrentUser = true,
            attachmentState = AttachmentState.Uploading(0f),
            attachmentUri = attachment.uri.toString(),
            attachmentMimeType = attachment.mimeType,
            attachmentDisplayName = attachment.fileName,
            isRoundVideo = isRoundVideo,
            replyToMessageId = replyToMessageId,
        )
        mergeIncomingMessages(optimistic)
        val uploadJob = scope.launch {
            try {
                val delivered = repository.sendAttachment(
                    threadId = threadId,
                    attachmentUri = attachment.uri,
                    mimeType = attachment.mimeType,
                    caption = caption,
                    clientRequestId = requestId,
                    onProgress = { updateAttachmentState(requestId, AttachmentState.Uploading(it)) },
                    replyToMessageId = replyToMessageId,
                    isRoundVideo = isRoundVideo,
                )
                val deliveredMessage = delivered.toFeatureMessage()
                // The retry spec is removed only after delivery succeeds; on failure it stays
                // under requestId for a later retry.
                retrySpecs.remove(requestId)
                mergeIncomingMessages(deliveredMessage)
            } catch (throwable: Exception) {
                // Cancellation is rethrown so a cancelled upload job ends quietly instead of
                // marking the placeholder as failed.
                if (throwable is CancellationException) throw throwable
                // A null or blank error message falls back to the fixed text.
                val message = throwable.message?.takeIf { it.isNotBlank() } ?: "Загрузка не удалась"
                updateAttachmentState(requestId, AttachmentState.Failed(message))
            } finally {
                uploadJobs.remove(requestId)
            }
        }
        uploadJobs[requestId] = uploadJob
    }

    private companion object
}
