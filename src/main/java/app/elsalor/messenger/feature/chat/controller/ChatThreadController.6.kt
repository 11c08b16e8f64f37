package app.elsalor.messenger.feature.chat.controller

import android.net.Uri
import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.data.chat.outbox.ChatOutbox
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

class ChatThreadController(
    private val threadId: String,
    private val scope: CoroutineScope,
    private val repository: ChatRepository,
    private val outbox: ChatOutbox?,
) {
    /**
     * Capacity 1 lets tryEmit succeed without suspending. While one failure waits for a collector,
     * further ones are dropped, and with no collector the signal is lost.
     */
    private val _scheduledFailures = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    /**
     * Планирует текстовое сообщение на [scheduledAtIso]: через outbox, если он есть, иначе напрямую
     * через [repository].
     */
    fun scheduleMessage(text: String, scheduledAtIso: String, replyToMessageId: String?) {
        // The blank-text check below applies only to the direct path. Outbox text is passed on
        // untrimmed.
        if (outbox != null) {
            scope.launch { submitText(text, replyToMessageId, null, scheduledAtIso) }
            return
        }
        // Whitespace-only text schedules nothing and launches no coroutine.
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return
        scope.launch {
            // Errors are swallowed here and raise no failure signal. Only success refreshes the
            // scheduled list.
            runCatching {
                    repository.scheduleMessage(
                        threadId = threadId,
                        text = trimmed,
                        scheduledAtIso = scheduledAtIso,
                        replyToMessageId = replyToMessageId,
                    )
                }
                .onSuccess { refreshScheduled() }
        }
    }

    /**
     * Планирует отправку вложения на [scheduledAtIso]: через outbox, если он есть, иначе напрямую
     * через [repository]; о сбое прямой отправки сообщает через [_scheduledFailures].
     */
    fun scheduleAttachment(
        localUri: Uri,
        mimeType: String,
        scheduledAtIso: String,
        caption: String? = null,
        replyToMessageId: String? = null,
    ) {
        if (outbox != null) {
            scope.launch { submitMedia(localUri, mimeType, caption, replyToMessageId, at = scheduledAtIso) }
            return
        }
        scope.launch {
            runCatching {
                    repository.scheduleAttachment(
                        threadId = threadId,
                        localUri = localUri,
                        mimeType = mimeType,
                        caption = caption,
                        scheduledAtIso = scheduledAtIso,
                        replyToMessageId = replyToMessageId,
                    )
                }
                .onSuccess { refreshScheduled() }
                .onFailure {
                    // tryEmit never suspends, so reporting a failure cannot block this coroutine.
                    _scheduledFailures.tryEmit(Unit)
                }
        }
    }

    /**
     * Голос — это вложение audio/mp4 без подписи, запланированное на [scheduledAtIso].
     */
    fun scheduleVoice(uri: Uri, scheduledAtIso: String, replyToMessageId: String? = null) {
        if (outbox != null) {
            // Uses the same fixed MIME type and null caption as the direct path below.
            scope.launch { submitMedia(uri, "audio/mp4", null, replyToMessageId, false, scheduledAtIso) }
            return
        }
        scope.launch {
            runCatching {
                    repository.scheduleAttachment(
                        threadId = threadId,
                        localUri = uri,
                        mimeType = "audio/mp4",
                        caption = null,
                        scheduledAtIso = scheduledAtIso,
                        replyToMessageId = replyToMessageId,
                        asVoiceNote = false,
                    )
                }
                .onSuccess { refreshScheduled() }
                .onFailure {
                    _scheduledFailures.tryEmit(Unit)
                }
        }
    }

    private companion object
}
