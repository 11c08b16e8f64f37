/*
 * Starts a direct chat with a searched user in a coroutine. The username is marked as starting
 * while the call runs, and the new chat id is reported afterwards.
 */
package app.elsalor.messenger.feature.chatlist

import androidx.compose.runtime.MutableState

import app.elsalor.messenger.core.common.model.UserSearchResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class StartDirectChatAction(
    private val onStartDirectChat: (suspend (String) -> String)?,
    private val scope: CoroutineScope,
    private val user: UserSearchResult,
    private val onDirectChatStarted: ((String, String) -> Unit)?,
    private val startingDirectUsername: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // With no start callback, the tap does nothing.
        val start = onStartDirectChat ?: return
        scope.launch {
            startingDirectUsername.value = user.username
            try {
                val chatId = start(user.username)
                // A blank or whitespace-only display name falls back to the username as the chat
                // title.
                onDirectChatStarted?.invoke(chatId, user.displayName.ifBlank { user.username })
            } finally {
                // Clears the marker even when start throws. The exception itself is not caught
                // here.
                startingDirectUsername.value = null
            }
        }
    }
}
