/*
 * Jumps a chat thread to one calendar day. It loads up to 50 messages from the start of that day.
 * If one of them falls inside the day, it enters jumped mode, applies the page with pinned
 * messages and queues a scroll to that message. Otherwise it restores the captured prior state and
 * emits a notice, and other failures show an error state.
 */
package app.elsalor.messenger.feature.chat.controller

import app.elsalor.messenger.feature.chat.ChatThreadUiState
import app.elsalor.messenger.feature.chat.toFeatureMessage
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

private class DateJumpTask(
    private val timestampMs: Long,
    private val controller: ChatThreadController,
    private val previousState: ChatThreadUiState,
    private val wasJumpedMode: Boolean,
    private val previousPendingJumpScrollMessageId: String?,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            val zone = ZoneId.systemDefault()
            // The day is read from the timestamp in UTC, but start and end are midnights in the
            // device zone; for example, at UTC+3 the start lands three hours before that day's UTC
            // midnight.
            val date = Instant.ofEpochMilli(timestampMs).atZone(ZoneOffset.UTC).toLocalDate()
            val start = date.atStartOfDay(zone).toInstant().toEpochMilli()
            val end = date.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
            val list = controller.repository.getMessages(
                threadId = controller.threadId,
                limit = 50,
                after = start - 1L,
            ).map { it.toFeatureMessage() }
            // Only the first in-range message in the returned order becomes the target; if none of
            // the 50 lies in [start, end), the day is treated as empty.
            val target = list.firstOrNull { it.timestamp in start until end }
            if (target != null) {
                val pinnedFallback = list.filter { it.isPinned }
                // A failed pinned fetch falls back to the pinned messages in the loaded page,
                // while cancellation is rethrown so runCatching does not swallow it.
                val pinned = runCatching {
                    controller.repository.getPinnedMessages(controller.threadId).map { it.toFeatureMessage() }
                }.onFailure { if (it is CancellationException) throw it }.getOrDefault(pinnedFallback)
                controller._isJumpedMode.value = true
                controller.applyMessages(list, pinned)
                // This is set after applyMessages, so the id it names is already in the applied
                // list.
                controller._pendingJumpScrollMessageId.value = target.id
            } else {
                controller._uiState.value = previousState
                controller._isJumpedMode.value = wasJumpedMode
                controller._pendingJumpScrollMessageId.value = previousPendingJumpScrollMessageId
                controller._dateJumpMessages.emit("В выбранный день сообщений нет.")
            }
        } catch (exception: Exception) {
            // Rethrowing lets cancellation propagate instead of replacing the screen with an
            // error.
            if (exception is CancellationException) throw exception
            // Any other failure replaces the screen with an error, and a blank exception message falls
            // back to a generic subtitle.
            controller._uiState.value = ChatThreadUiState.Error(
                title = "Не удалось загрузить сообщения",
                message = exception.message.orEmpty().ifBlank {
                    "Проверьте подключение и попробуйте снова."
                },
            )
        }
    }
}
