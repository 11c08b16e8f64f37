/*
 * Unbans one user from channel comments and reloads the ban list, reporting progress and errors
 * through Compose state the caller observes.
 */
package app.elsalor.messenger.feature.chat

import androidx.compose.runtime.MutableState

import app.elsalor.messenger.core.common.model.ChannelCommentBan

internal suspend fun unbanUserAndReload(
    ban: ChannelCommentBan,
    actionUserId: MutableState<String?>,
    errorText: MutableState<String?>,
    onUnbanUser: suspend (String) -> Unit,
    onGetBans: suspend () -> List<ChannelCommentBan>,
    bans: MutableState<List<ChannelCommentBan>>
) {
    actionUserId.value = ban.userId
    errorText.value = null
    // If the unban call throws, the reload is skipped and the list keeps its old contents; either
    // failure fills the error text.
    runCatching {
        onUnbanUser(ban.userId)
        onGetBans()
    }.onSuccess {
        bans.value = it
    }.onFailure { error ->
        errorText.value = error.message ?: "Не удалось снять блокировку"
    }
    actionUserId.value = null
}
