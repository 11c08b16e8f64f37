/*
 * Stores the open group's member count in a Compose state, found by loading the whole member list
 * and taking its size.
 */
package app.elsalor.messenger.app.ui

import androidx.compose.runtime.MutableState

import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.core.navigation.AppRoute

internal suspend fun loadMemberCount(
    isGroupChat: Boolean,
    profileChatRepository: ChatRepository,
    currentRoute: AppRoute,
    memberCount: MutableState<Int?>,
) {
    if (!isGroupChat) {
        memberCount.value = null
        return
    }
    // Non-group chats and any failure, including a wrong route, give null.
    val count = runCatching {
        profileChatRepository.getGroupMembers((currentRoute as AppRoute.ChatProfile).chatId).size
    }.getOrNull()
    memberCount.value = count
}
