/*
 * Draws one user search result row in a lazy list and wires its click to starting a direct chat.
 * The row reads the result at the given index. startDirectChatAction builds the click handler from
 * the suspending onStartDirectChat, the coroutine scope and the shared MutableState values.
 */
package app.elsalor.messenger.feature.chatlist

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.elsalor.messenger.core.common.model.UserSearchResult

import kotlinx.coroutines.CoroutineScope

private class ChatListSearchResultItemContent(
    private val items: List<UserSearchResult>,
    private val onStartDirectChat: suspend (UserSearchResult) -> StartDirectChatOpenOutcome,
    private val retryOpen: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val onDirectChatStarted: (UserSearchResult, String) -> Unit,
    private val startingDirectUsername: MutableState<String?>,
    private val joiningPublicGroupId: MutableState<String?>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val result = items[index]
        UserResultRow(
            item = result,
            enabled = startingDirectUsername.value == null,
            onClick = remember(onStartDirectChat, retryOpen, scope, result, onDirectChatStarted) {
                startDirectChatAction(
                    onStartDirectChat = onStartDirectChat,
                    result = result,
                    onDirectChatStarted = onDirectChatStarted,
                    scope = scope,
                    retryOpen = retryOpen,
                    joiningPublicGroupId = joiningPublicGroupId,
                    startingDirectUsername = startingDirectUsername,
                )
            },
            modifier = Modifier.padding(horizontal = 16.dp),
        )
    }
}
