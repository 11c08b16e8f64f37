/*
 * Leaves the channel or group whose profile is open. On success it refreshes bootstrap data and
 * returns to the chat list; on failure it shows a short toast.
 */
package app.elsalor.messenger.app.ui

import android.content.Context
import android.widget.Toast

import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.core.navigation.AppRoute
import app.elsalor.messenger.core.navigation.RootDestination
import app.elsalor.messenger.data.auth.model.SessionChat

internal suspend fun leaveChatAndNavigate(
    sessionChat: SessionChat?,
    profileChatRepository: ChatRepository,
    currentRoute: AppRoute,
    onRefreshBootstrap: () -> Unit,
    navState: MainShellState,
    applicationContext: Context,
) {
    val result = runCatching {
        val chatId = (currentRoute as AppRoute.ChatProfile).chatId
        // A null sessionChat counts as a group, so leaveGroup is used.
        if (sessionChat?.isChannel == true) {
            profileChatRepository.leaveChannel(chatId)
        } else {
            profileChatRepository.leaveGroup(chatId)
        }
    }
    if (result.isSuccess) {
        onRefreshBootstrap()
        navState.openRoot(RootDestination.Chats)
    }
    // The route cast also runs inside runCatching, so a wrong route ends here too, with the
    // fallback text if the message is null.
    result.exceptionOrNull()?.let { error ->
        Toast.makeText(
            applicationContext,
            error.message ?: "Could not leave chat",
            Toast.LENGTH_SHORT,
        ).show()
    }
}
