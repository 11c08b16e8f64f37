package app.elsalor.messenger.feature.chat

import androidx.compose.foundation.lazy.LazyListState

import app.elsalor.messenger.feature.chat.model.ChatListItem

private class ScrollToLastItemAction(
    private val chatListItems: List<ChatListItem>,
    private val listState: LazyListState,
) {
    suspend fun execute() {
        // Needed because lastIndex is -1 on an empty list, which is not a valid item index.
        if (chatListItems.isNotEmpty()) {
            listState.animateScrollToItem(chatListItems.lastIndex)
        }
    }
}
