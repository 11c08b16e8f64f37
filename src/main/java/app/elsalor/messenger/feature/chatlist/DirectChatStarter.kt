/*
 * Calls startDirectChat with the username, then reports the returned id and a title to
 * onDirectChatStarted, if it is set. A blank display name falls back to the username as the title.
 */
package app.elsalor.messenger.feature.chatlist

import app.elsalor.messenger.core.common.model.UserSearchResult

internal class DirectChatStarter(
    private val startDirectChat: suspend (String) -> String,
    private val user: UserSearchResult,
    private val onDirectChatStarted: ((String, String) -> Unit)?
) {
    suspend operator fun invoke() {
        val id = startDirectChat(user.username)
        val title = user.displayName.ifBlank { user.username }
        onDirectChatStarted?.invoke(id, title)
    }
}
