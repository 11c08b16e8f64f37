package app.elsalor.messenger.feature.chat

import androidx.compose.foundation.lazy.LazyListState
import app.elsalor.messenger.core.designsystem.component.GalleryMedia
import app.elsalor.messenger.feature.chat.model.ChatListItem

private suspend fun scrollToMessage(
    media: GalleryMedia,
    listState: LazyListState,
    chatListItems: List<ChatListItem>,
) {
    val messageId = media.messageId ?: return
    val index = listItemIndexOfMessage(chatListItems, messageId)
    // A negative index means the message isn't among the list items, so nothing scrolls.
    if (index >= 0) listState.scrollToItem(index)
}
