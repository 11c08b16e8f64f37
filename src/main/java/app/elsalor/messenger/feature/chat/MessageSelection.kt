/*
 * Selection rules and a sequential batch runner for chat messages. selectMessageIds turns a tap or
 * range gesture into a new id set, capped at MESSAGE_SELECTION_LIMIT and counting only selectable
 * messages; runMessageBatch applies an action to each chosen id in turn and sorts outcomes into
 * completed and failed.
 */
package app.elsalor.messenger.feature.chat

import app.elsalor.messenger.feature.chat.model.ChatMessage
import app.elsalor.messenger.feature.chat.model.MessageStatus
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

internal const val MESSAGE_SELECTION_LIMIT = 100

internal fun ChatMessage.isSelectableMessage(): Boolean =
    !isExpiredNotice && status != MessageStatus.Sending

internal fun selectMessageIds(
    messages: List<ChatMessage>,
    selected: Set<String>,
    id: String,
    anchor: String? = null,
): Set<String> {
    val visible = messages.filter(ChatMessage::isSelectableMessage)
    // An id that is filtered out or absent leaves the selection untouched.
    val target = visible.indexOfFirst { it.id == id }.takeIf { it >= 0 } ?: return selected
    val anchorIndex = visible.indexOfFirst { it.id == anchor }
    val next = selected.toMutableSet()
    // With a known anchor the range is only added, never toggled off; with 98 already selected, a
    // four-message range adds just its first two in list order.
    if (anchorIndex >= 0) {
        visible.subList(minOf(anchorIndex, target), maxOf(anchorIndex, target) + 1)
            .forEach { message ->
                if (next.size < MESSAGE_SELECTION_LIMIT) next += message.id
            }
    } else if (!next.remove(id) && next.size < MESSAGE_SELECTION_LIMIT) {
        next += id
    }
    return next
}

internal suspend fun runMessageBatch(
    ids: List<String>,
    action: suspend (String) -> Unit,
): MessageBatchResult {
    val completed = mutableListOf<String>()
    val failed = mutableListOf<MessageBatchFailure>()
    ids.distinct().forEach { id ->
        coroutineContext.ensureActive()
        try {
            action(id)
            completed += id
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            failed += MessageBatchFailure(id, error.message ?: "Не удалось выполнить действие")
        }
    }
    return MessageBatchResult(completed, failed)
}
