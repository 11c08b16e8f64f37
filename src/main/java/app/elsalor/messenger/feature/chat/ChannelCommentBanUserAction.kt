/*
 * Bans a user from channel comments with an optional reason and an end time, then reloads the ban
 * list into Compose state and clears the input form on success.
 */
package app.elsalor.messenger.feature.chat

import androidx.compose.runtime.MutableState

import app.elsalor.messenger.core.common.model.ChannelCommentBan

internal suspend fun banUserAndReload(
    user: ChannelCommentBanPrefill,
    actionUserId: MutableState<String?>,
    errorText: MutableState<String?>,
    onBanUser: suspend (String, String?, String) -> ChannelCommentBan,
    bannedUntil: String,
    onGetBans: suspend () -> List<ChannelCommentBan>,
    reason: MutableState<String>,
    bans: MutableState<List<ChannelCommentBan>>,
    selectedUser: MutableState<ChannelCommentBanPrefill?>,
    customDate: MutableState<String>
) {
    actionUserId.value = user.userId
    errorText.value = null
    runCatching {
        // A reason that is only whitespace, such as "  ", is sent as null.
        onBanUser(user.userId, reason.value.trim().ifBlank { null }, bannedUntil)
        onGetBans()
    }.onSuccess {
        bans.value = it
        // The form fields are cleared only on success, so a failed attempt keeps the input for a
        // retry.
        reason.value = ""
        selectedUser.value = null
        customDate.value = ""
    }.onFailure { error ->
        errorText.value = error.message ?: "Не удалось создать блокировку"
    }
    actionUserId.value = null
}
