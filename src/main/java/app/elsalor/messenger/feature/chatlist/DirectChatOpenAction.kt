/*
 * Starts a direct chat with a searched user. It wraps a DirectChatStarter as the suspend operation
 * and hands it to chatListScreenOpenResult. That call also gets the scope, the shared retry and
 * in-progress states, the username as id, and group set to false.
 */
package app.elsalor.messenger.feature.chatlist

import androidx.compose.runtime.MutableState

import app.elsalor.messenger.core.common.model.UserSearchResult

import kotlinx.coroutines.CoroutineScope

internal class DirectChatOpenAction(
    private val startDirectChat: (suspend (String) -> String)?,
    private val user: UserSearchResult,
    private val onDirectChatStarted: ((String, String) -> Unit)?,
    private val scope: CoroutineScope,
    private val retryOpen: MutableState<(() -> Unit)?>,
    private val joiningPublicGroupId: MutableState<String?>,
    private val startingDirectUsername: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Without a startDirectChat callback, the click does nothing.
        val open = startDirectChat ?: return
        chatListScreenOpenResult(
            scope = scope,
            retryOpen = retryOpen,
            joiningPublicGroupId = joiningPublicGroupId,
            startingDirectUsername = startingDirectUsername,
            id = user.username,
            group = false,
            operation = DirectChatStarter(open, user, onDirectChatStarted)::invoke,
        )
    }
}
