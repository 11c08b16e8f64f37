/*
 * Renders the user search result at a given index as a row and starts a direct chat from it on
 * click. A click writes the user's username into the state passed in, then launches the suspend
 * starter in the given coroutine scope. When the starter returns, the state is reset to null and
 * the started callback runs only for a non-null chat id.
 */
package app.elsalor.messenger.feature.chatlist

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.elsalor.messenger.core.common.model.UserSearchResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ChatListUserResultContent(
    private val items: List<UserSearchResult>,
    private val onStartDirectChat: suspend (UserSearchResult) -> String?,
    private val coroutineScope: CoroutineScope,
    private val onDirectChatStarted: (String, UserSearchResult) -> Unit,
    startingDirectUsernameState: MutableState<String?>
) {
    /**
     * Delegates reads and writes to the passed MutableState, so every row built over the same
     * state sees the same in-progress username.
     */
    private var startingDirectUsername by startingDirectUsernameState

    @Composable
    operator fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException.
        val user = items[index]
        UserResultRow(
            result = user,
            onClick = {
                startingDirectUsername = user.username
                coroutineScope.launch {
                    val chatId = onStartDirectChat(user)
                    // Cleared whether or not a chat id came back, so rows become clickable again
                    // after a null result too.
                    startingDirectUsername = null
                    if (chatId != null) {
                        onDirectChatStarted(chatId, user)
                    }
                }
            },
            // All rows stay disabled while a direct chat is being started.
            enabled = startingDirectUsername == null,
            modifier = Modifier.padding(horizontal = 16.dp)
        )
    }
}
