/*
 * Leaves the chat shown in the profile route, calling the channel or group operation according to
 * the chat's flag. On success it refreshes bootstrap data and opens the chat list; on failure it
 * shows a short toast.
 */
package app.elsalor.messenger.app.ui

import android.content.Context
import android.widget.Toast
import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.core.navigation.AppRoute
import app.elsalor.messenger.core.navigation.RootDestination
import app.elsalor.messenger.data.auth.model.SessionChat

internal suspend fun leaveMainShellChat(
    chat: SessionChat?,
    repository: ChatRepository,
    route: AppRoute,
    onRefreshBootstrap: () -> Unit,
    navState: MainShellState,
    applicationContext: Context,
) {
    runCatching {
        val chatId = (route as AppRoute.ChatProfile).chatId
        // A null chat counts as a group, so leaveGroup is used.
        if (chat?.isChannel == true) {
            repository.leaveChannel(chatId)
        } else {
            repository.leaveGroup(chatId)
        }
    }.onSuccess {
        onRefreshBootstrap()
        navState.openRoot(RootDestination.Chats)
    }.onFailure {
        Toast.makeText(
            applicationContext,
            it.message ?: "Could not leave chat",
            Toast.LENGTH_SHORT,
        ).show()
    }
}
