/*
 * A chat thread screen is in exactly one of four states; Empty and Error each carry a title and a
 * message to display.
 */
package app.elsalor.messenger.feature.chat

import app.elsalor.messenger.feature.chat.model.ChatMessage

sealed interface ChatThreadUiState {
    data object Loading : ChatThreadUiState
    /**
     * Pinned messages default to an empty list, so a thread without pins needs only its messages.
     */
    data class Content(
        val messages: List<ChatMessage>,
        val pinnedMessages: List<ChatMessage> = emptyList(),
    ) : ChatThreadUiState
    data class Empty(val title: String, val message: String) : ChatThreadUiState
    data class Error(val title: String, val message: String) : ChatThreadUiState
}
