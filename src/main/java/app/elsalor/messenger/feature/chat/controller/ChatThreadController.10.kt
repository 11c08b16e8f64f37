package app.elsalor.messenger.feature.chat.controller

import android.net.Uri
import app.elsalor.messenger.core.common.model.MessageContentType
import app.elsalor.messenger.core.common.model.Sticker
import app.elsalor.messenger.core.common.model.StickerMessagePayload
import app.elsalor.messenger.core.common.model.StickerPack
import app.elsalor.messenger.core.common.model.UserStickerState
import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.data.chat.outbox.ChatOutbox
import app.elsalor.messenger.data.chat.outbox.OutboxDestination
import app.elsalor.messenger.data.chat.outbox.OutboxKind
import app.elsalor.messenger.data.chat.outbox.OutboxOperation
import app.elsalor.messenger.feature.chat.R
import app.elsalor.messenger.feature.chat.model.ChatMessage
import app.elsalor.messenger.feature.chat.model.MessageStatus
import app.elsalor.messenger.feature.chat.toFeatureMessage
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

class ChatThreadController internal constructor(
    val threadId: String,
    private val repository: ChatRepository,
    private val scope: CoroutineScope,
    private val outbox: ChatOutbox?,
    private val outboxDestination: OutboxDestination,
) {
    /**
     * The buffer of one lets tryEmit succeed from the catch block without suspending; if that slot
     * is already full, the error is dropped.
     */
    private val _operationFailed = MutableSharedFlow<Int>(extraBufferCapacity = 1)

    fun sendSticker(sticker: Sticker) {
        if (outbox != null) {
            scope.launch {
                try {
                    outbox.enqueue(
                        OutboxOperation(
                            destination = outboxDestination,
                            kind = OutboxKind.Sticker,
                            stickerId = sticker.id,
                            stickerPackId = sticker.packId,
                        ),
                    )
                } catch (cancellation: CancellationException) {
                    // Rethrown so coroutine cancellation still stops the job instead of being
                    // reported as a storage error.
                    throw cancellation
                } catch (_: Exception) {
                    _operationFailed.tryEmit(R.string.chat_outbox_storage_error)
                }
            }
            // Return so an outboxed sticker is not also sent directly.
            return
        }
        // Without an outbox, show the sticker at once and swap it for the server copy once sent.
        val clientRequestId = UUID.randomUUID().toString()
        val optimisticMessage = ChatMessage(
            id = clientRequestId,
            clientRequestId = clientRequestId,
            senderKey = "me",
            senderName = "Вы",
            text = "",
            timestamp = System.currentTimeMillis(),
            status = MessageStatus.Sending,
            isMine = true,
            contentType = MessageContentType.Sticker,
            stickerPayload = StickerMessagePayload(
                stickerId = sticker.id,
                packId = sticker.packId,
                format = if (sticker.isAnimated) "lottie" else "png",
                previewUrl = sticker.thumbnailUrl,
                mediaUrl = sticker.url,
                emoji = sticker.emoji,
            ),
        )
        mergeIncomingMessages(optimisticMessage)
        scope.launch {
            try {
                val saved = repository.sendSticker(threadId, sticker, clientRequestId).toFeatureMessage()
                mergeIncomingMessages(saved)
                // Usage is counted only after the server accepts the sticker.
                recordStickerUsage(sticker.id)
            } catch (_: Exception) {
                // On failure the placeholder is removed rather than left in Sending.
                removeMessage(optimisticMessage.id, clientRequestId)
            }
        }
    }

    /**
     * Any failure shows as no packs.
     */
    suspend fun getStickerPacks(): List<StickerPack> =
        runCatching { repository.getStickerPacks() }.getOrDefault(emptyList())

    suspend fun uploadStickerFile(
        uri: Uri,
        mimeType: String,
        onProgress: (Float) -> Unit,
    ): String = repository.uploadMedia(uri, mimeType, onProgress)

    suspend fun addCustomSticker(
        assetUrl: String,
        format: String,
        width: Int,
        height: Int,
        emoji: String,
    ): StickerPack =
        repository.addCustomSticker(assetUrl, format, width, height, emoji).also {
            // A new sticker changes the user's state, so drop the cache and reload it on the next
            // read.
            cachedStickerState = null
        }

    suspend fun deleteOwnedSticker(stickerId: String) {
        repository.deleteOwnedSticker(stickerId)
        // Patch the cached state rather than reload it; this runs only if the delete did not
        // throw, and does nothing when nothing is cached.
        cachedStickerState?.let { state ->
            cachedStickerState = state.copy(
                recentStickerIds = state.recentStickerIds.filterNot { it == stickerId },
                favoriteStickerIds = state.favoriteStickerIds.filterNot { it == stickerId },
                usageCounts = state.usageCounts.toMutableMap().apply { remove(stickerId) },
            )
        }
    }

    suspend fun importTelegramStickerPack(url: String) = repository.importTelegramStickerPack(url)

    /**
     * Volatile makes writes from other threads visible, but the check-then-load is not atomic:
     * concurrent first calls may each load, and the last write wins.
     */
    @Volatile
    private var cachedStickerState: UserStickerState? = null

    suspend fun getUserStickerState(): UserStickerState {
        cachedStickerState?.let { return it }
        // A failed load is cached as an empty state, so it is not retried until the cache is
        // cleared.
        val loaded = runCatching { repository.getUserStickerState() }
            .getOrDefault(UserStickerState(emptyList(), emptyList(), emptyMap()))
        cachedStickerState = loaded
        return loaded
    }

    private companion object
}
