/*
 * Counts the members of a group chat and writes the count, or null, into the given Compose state.
 */
package app.elsalor.messenger.app.ui

import androidx.compose.runtime.MutableState
import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.core.navigation.AppRoute

internal suspend fun loadMainShellMemberCount(
    isGroupChat: Boolean,
    repository: ChatRepository,
    route: AppRoute,
    memberCount: MutableState<Int?>,
) {
    val value = if (isGroupChat) {
        // Any failure, including a non-profile route, yields null instead of throwing.
        runCatching {
            repository.getGroupMembers((route as AppRoute.ChatProfile).chatId).size
        }.getOrNull()
    } else {
        null
    }
    memberCount.value = value
}
