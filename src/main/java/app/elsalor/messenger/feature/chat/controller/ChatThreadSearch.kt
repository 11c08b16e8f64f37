/*
 * Searches the thread's messages for a text query. It clears earlier results, waits 250 ms, then
 * pages backward through the repository 200 messages at a time, collecting case-insensitive
 * matches that the journal does not mark as deleted. Partial results are published after every
 * page. A notice is emitted on the date-jump channel when the 200-match cap is reached or the
 * search fails.
 */
package app.elsalor.messenger.feature.chat.controller

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

internal class ChatThreadSearch(
    private val controller: ChatThreadController,
) {
    suspend operator fun invoke(query: String) {
        controller._filteredMessages.value = emptyList()
        controller._searchMatchIndex.value = -1
        val normalized = query.trim()
        // A blank or whitespace-only query leaves the results empty.
        if (normalized.isEmpty()) return
        // Debounce typing before querying the repository.
        delay(250L)
        try {
            val result = ArrayList<ChatSearchMatch>()
            var cursor: String? = null
            while (true) {
                val bounds = controller.repository.getMessagePage(controller.threadId, limit = 200, beforeId = cursor)
                coroutineContext.ensureActive()
                for (message in bounds.messages.asReversed()) {
                    if (message.text.contains(normalized, ignoreCase = true) && !controller.journal.isDeleted(message.id)) result += ChatSearchMatch(message.id, -1)
                    if (result.size == 200) break
                }
                controller._filteredMessages.value = result.toList()
                if (result.isNotEmpty() && controller._searchMatchIndex.value < 0) controller._searchMatchIndex.value = 0
                val oldest = bounds.messages.firstOrNull()?.id
                // Stops when there are no older pages, the page is empty, the cursor did not
                // advance, or 200 matches have been collected.
                if (!bounds.hasOlder || oldest == null || oldest == cursor || result.size >= 200) break
                cursor = oldest
            }
            if (result.size == 200) controller._dateJumpMessages.emit("Показаны первые 200 совпадений. Уточните запрос для остальных.")
        } catch (error: CancellationException) { throw error }
        catch (error: Exception) { controller._dateJumpMessages.emit("Не удалось завершить поиск. Повторите запрос.") }
    }
}
