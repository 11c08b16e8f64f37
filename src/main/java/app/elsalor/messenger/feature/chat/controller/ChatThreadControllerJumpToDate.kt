/*
 * Extension on ChatThreadController that loads a page of messages starting at a picked day. If a
 * message falls within that day, it switches the thread into jumped mode and asks the UI to scroll
 * to it. After each repository call, a generation check drops the result once loadGeneration has
 * moved on. An empty day restores the caller's saved state and emits a notice; other failures
 * become an error state.
 */
package app.elsalor.messenger.feature.chat.controller

import app.elsalor.messenger.feature.chat.ChatThreadUiState
import app.elsalor.messenger.feature.chat.toFeatureMessage
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.concurrent.CancellationException

internal suspend fun ChatThreadController.jumpToDate(
    timestampMs: Long,
    generation: Long,
    previousState: ChatThreadUiState,
    wasJumpedMode: Boolean,
    previousPendingJumpScrollMessageId: String?,
    revision: Long,
) {
    try {
        val zone = ZoneId.systemDefault()
        // The picked day is read in UTC; its bounds are taken in the local zone.
        val localDate = Instant.ofEpochMilli(timestampMs).atZone(ZoneOffset.UTC).toLocalDate()
        val start = localDate.atStartOfDay(zone).toInstant().toEpochMilli()
        // Both bounds are local midnights, so the day D runs from midnight of D up to, but not
        // including, midnight of D+1.
        val end = localDate.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
        val page = repository.getMessagePage(
            threadId = threadId,
            limit = 50,
            at = start,
        )
        val jumpedMessages = page.messages.map { it.toFeatureMessage() }
        if (generation != loadGeneration) return
        // The check is half-open, so a message stamped exactly at the next midnight belongs to the
        // next day.
        val targetMessage = jumpedMessages.firstOrNull { it.timestamp in start until end }
        if (targetMessage != null) {
            // Falls back to the pinned messages of the loaded page if the pinned list can't be fetched.
            val pinned = runCatching {
                repository.getPinnedMessages(threadId).map { it.toFeatureMessage() }
            }.onFailure { if (it is CancellationException) throw it }
                .getOrDefault(jumpedMessages.filter { it.isPinned })
            if (generation != loadGeneration) return
            _isJumpedMode.value = true
            hasOlder = page.hasOlder
            hasNewer = page.hasNewer
            trimFromStart = true
            applySnapshot(
                messages = jumpedMessages,
                pins = pinned,
                baseRevision = revision,
            )
            _pendingJumpScrollMessageId.value = targetMessage.id
        } else {
            // Puts back the state, mode and scroll target that the caller saved before the jump.
            _uiState.value = previousState
            _isJumpedMode.value = wasJumpedMode
            _pendingJumpScrollMessageId.value = previousPendingJumpScrollMessageId
            _dateJumpMessages.emit("В выбранный день сообщений нет.")
        }
    } catch (cancellationException: CancellationException) {
        // Rethrown so that a cancelled jump is not shown as a load error.
        throw cancellationException
    } catch (exception: Exception) {
        // A stale load does not overwrite the state of a newer one.
        if (generation != loadGeneration) return
        _uiState.value = ChatThreadUiState.Error(
            title = "Не удалось загрузить сообщения",
            message = exception.message
                ?.takeIf { it.isNotBlank() }
                ?: "Проверьте подключение и попробуйте снова.",
        )
    }
}
