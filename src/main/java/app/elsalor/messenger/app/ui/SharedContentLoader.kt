/*
 * Loads a chat's shared media and links into a Compose state, which goes through Loading and ends
 * in Content or Error.
 */
package app.elsalor.messenger.app.ui

import androidx.compose.runtime.MutableState

import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.core.navigation.AppRoute
import app.elsalor.messenger.feature.chat.ChatProfileSharedContentState

internal suspend fun loadSharedContent(
    sharedContentState: MutableState<ChatProfileSharedContentState>,
    profileChatRepository: ChatRepository,
    currentRoute: AppRoute,
) {
    // Set before the fetch so the screen shows progress while it suspends.
    sharedContentState.value = ChatProfileSharedContentState.Loading
    // Failures, including a non-ChatProfile route, map to Error with the exception message or a
    // fallback text.
    val state = runCatching {
        profileChatRepository.getSharedContent((currentRoute as AppRoute.ChatProfile).chatId)
    }.fold(
        onSuccess = { ChatProfileSharedContentState.Content(it) },
        onFailure = {
            ChatProfileSharedContentState.Error(
                it.message ?: "Could not load media and links",
            )
        },
    )
    sharedContentState.value = state
}
