/*
 * Renders one chat row inside a lazy list shown in a Material 3 sheet, taking the chat at the
 * given index from the list held by the instance. Tapping the row first hides the sheet and then
 * reports the chat through onChatSelected, with both steps run in the supplied coroutine scope.
 */
package app.elsalor.messenger.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import app.elsalor.messenger.core.designsystem.component.ElsalorChatListItem
import app.elsalor.messenger.feature.chatlist.model.ChatItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
internal class ShareTargetPickerItem(
    private val items: List<ChatItem>,
    private val scope: CoroutineScope,
    private val sheetState: SheetState,
    private val onChatSelected: (ChatItem) -> Unit,
) {
    @Composable
    operator fun invoke(scope2: LazyItemScope, index: Int) {
        // Index must lie in 0 until items.size, so the caller's item count has to match this list
        // or the lookup throws.
        val chat = items[index]
        ElsalorChatListItem(
            title = chat.name,
            preview = chat.preview,
            timestamp = chat.timestamp,
            onClick = remember(scope, sheetState, onChatSelected, chat) {
                {
                    // The remembered click lambda is rebuilt only when the scope, sheet state,
                    // callback or chat changes.
                    scope.launch {
                        // hide() suspends until the sheet is hidden, so the selection callback
                        // runs after the sheet has closed.
                        sheetState.hide()
                        onChatSelected(chat)
                    }
                }
            },
            avatarUrl = chat.avatarUrl,
            isOnline = chat.isOnline,
            isChannel = chat.isChannel,
        )
    }
}
