/*
 * Finds messages whose text contains the trimmed query, ignoring case, and pairs each id with its
 * position in the state's message list; a blank query yields none, and "  hi " matches "Hi there".
 */
package app.elsalor.messenger.feature.chat.controller

import app.elsalor.messenger.feature.chat.ChatThreadUiState
import app.elsalor.messenger.feature.chat.messagesOrEmpty

private class SearchMatchesFilter {
    suspend operator fun invoke(state: ChatThreadUiState, query: String): List<ChatSearchMatch> {
        val q = query.trim()
        if (q.isBlank()) return emptyList()
        return state.messagesOrEmpty().mapIndexedNotNull { index, message ->
            if (message.text.contains(q, ignoreCase = true)) {
                // indexInList is the position in state.messagesOrEmpty(), so it holds only for that
                // state.
                ChatSearchMatch(messageId = message.id, messageIndex = index)
            } else {
                null
            }
        }
    }
}
