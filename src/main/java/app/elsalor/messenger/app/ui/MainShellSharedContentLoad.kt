/*
 * Loads a chat's shared media and links into a Compose state as Loading, then Content or Error.
 */
package app.elsalor.messenger.app.ui

import androidx.compose.runtime.MutableState
import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.core.navigation.AppRoute
import app.elsalor.messenger.feature.chat.ChatProfileSharedContentState

internal suspend fun loadMainShellSharedContent(
    sharedContentState: MutableState<ChatProfileSharedContentState>,
    repository: ChatRepository,
    route: AppRoute,
) {
    // Set first so observers see loading while the fetch suspends.
    sharedContentState.value = ChatProfileSharedContentState.Loading
    // Failures, including a non-ChatProfile route, become Error with the exception message or
    // fixed text.
    sharedContentState.value =
        runCatching { repository.getSharedContent((route as AppRoute.ChatProfile).chatId) }
            .fold(
                onSuccess = { ChatProfileSharedContentState.Content(it) },
                onFailure = { ChatProfileSharedContentState.Error(it.message ?: "Could not load media and links") },
            )
}
