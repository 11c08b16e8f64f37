/*
 * Gives the chat list screen exactly one of four states: loading, a list of chats, or an empty or
 * error view with title and message text.
 */
package app.elsalor.messenger.feature.chatlist

import app.elsalor.messenger.feature.chatlist.model.ChatItem

sealed interface ChatListUiState {
    data object Loading : ChatListUiState

    data class Content(
        val chats: List<ChatItem>,
    ) : ChatListUiState

    data class Empty(
        val title: String,
        val message: String,
    ) : ChatListUiState

    data class Error(
        val title: String,
        val message: String,
    ) : ChatListUiState
}
