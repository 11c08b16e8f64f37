package app.elsalor.messenger.feature.chat.controller

import android.net.Uri
import app.elsalor.messenger.core.common.model.Sticker
import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.data.chat.outbox.ChatOutbox
import app.elsalor.messenger.data.chat.outbox.OutboxDestination
import app.elsalor.messenger.data.chat.outbox.OutboxKind
import app.elsalor.messenger.data.chat.outbox.OutboxOperation
import app.elsalor.messenger.feature.chat.R
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

/**
 * Schedules, reschedules and cancels messages for one thread. When an outbox is present, new
 * scheduled items are queued there; otherwise they go straight to the repository, and the
 * scheduled list is refreshed on success.
 */
class ChatThreadController internal constructor(
    private val threadId: String,
    private val repository: ChatRepository,
    private val outbox: ChatOutbox?,
    private val outboxDestination: OutboxDestination,
    private val scope: CoroutineScope,
) {

    /**
     * One slot of extra buffer lets tryEmit succeed without suspending while a collector is busy.
     * With zero capacity, tryEmit would fail whenever a collector is not ready. When the slot is
     * already full, later signals are dropped.
     */
    private val _scheduledFailures = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    /**
     * Carries a string resource id for the UI to show.
     */
    private val _operationFailed = MutableSharedFlow<Int>(extraBufferCapacity = 1)

    /**
     * Schedule a round video message. Goes through the outbox when one is
     * available, otherwise straight to [ChatRepository.scheduleAttachment].
     */
    fun scheduleRoundVideo(uri: Uri, scheduledAtIso: String, replyToMessageId: String?) {
        val queue = outbox
        if (queue != null) {
            scope.launch {
                submitMedia(
                    uri = uri,
                    mime = "video/mp4",
                    caption = null,
                    reply = replyToMessageId,
                    round = true,
                    at = scheduledAtIso,
                )
            }
            // Returning here keeps the direct repository path from also running, which would
            // schedule the same video twice.
            return
        }
        scope.launch {
            runCatching {
                repository.scheduleAttachment(
                    threadId = threadId,
                    file = uri,
                    mimeType = "video/mp4",
                    caption = null,
                    scheduledAtIso = scheduledAtIso,
                    replyToMessageId = replyToMessageId,
                    isVideoNote = true,
                )
            }
                .onSuccess { refreshScheduled() }
                .onFailure { _scheduledFailures.tryEmit(Unit) }
        }
    }

    /**
     * Schedule a sticker. Goes through the outbox when one is available,
     * otherwise straight to [ChatRepository.scheduleSticker].
     */
    fun scheduleSticker(
        sticker: Sticker,
        scheduledAtIso: String,
        replyToMessageId: String? = null,
    ) {
        val queue = outbox
        if (queue != null) {
            scope.launch {
                try {
                    queue.enqueue(
                        OutboxOperation(
                            destination = outboxDestination,
                            kind = OutboxKind.Sticker,
                            replyToMessageId = replyToMessageId,
                            scheduledAtIso = scheduledAtIso,
                            stickerId = sticker.id,
                            stickerPackId = sticker.packId,
                        ),
                    )
                } catch (error: CancellationException) {
                    // Rethrown so that cancelling the scope stops the coroutine rather than being
                    // reported as a storage error.
                    throw error
                } catch (_: Exception) {
                    _operationFailed.tryEmit(R.string.chat_outbox_storage_error)
                }
            }
            // Returning here keeps the sticker from also being scheduled directly.
            return
        }
        scope.launch {
            runCatching {
                repository.scheduleSticker(
                    threadId = threadId,
                    sticker = sticker,
                    scheduledAtIso = scheduledAtIso,
                    replyToMessageId = replyToMessageId,
                )
            }
                .onSuccess { refreshScheduled() }
                .onFailure { _scheduledFailures.tryEmit(Unit) }
        }
    }

    /** Move a scheduled message to a new time. */
    fun rescheduleMessage(id: String, scheduledAtIso: String) {
        scope.launch {
            runCatching { repository.rescheduleMessage(id, scheduledAtIso) }
                .onSuccess { refreshScheduled() }
        }
    }

    /** Cancel a scheduled message. */
    fun cancelScheduledMessage(id: String) {
        scope.launch {
            runCatching { repository.cancelScheduledMessage(id) }
                .onSuccess { refreshScheduled() }
        }
    }

    private companion object
}
