package app.elsalor.messenger.feature.chat

import androidx.compose.runtime.Composable
import app.elsalor.messenger.core.common.model.ChannelCommentBan
import app.elsalor.messenger.core.common.model.UserSearchResult

// Management dialog whose content lists and edits channel comment bans.
@Composable
fun ChannelCommentBansSheet(
    onDismiss: () -> Unit,
    onGetBans: suspend () -> List<ChannelCommentBan>,
    onSearchUsers: suspend (String) -> List<UserSearchResult>,
    onBanUser: suspend (targetUserId: String, reason: String, timeoutDurationId: String) -> ChannelCommentBan,
    onUnbanUser: suspend (userId: String) -> Unit,
    initialUser: ChannelCommentBanPrefill? = null
) {
    // The same onDismiss goes to both the dialog and its content, so either one closing the sheet
    // reaches the caller's handler.
    GroupManagementDialog(onDismiss = onDismiss) {
        // initialUser is passed positionally after named arguments, which Kotlin only accepts
        // while it stays at its declared position in the parameter list.
        ChannelCommentBansContent(
            onDismiss = onDismiss,
            onGetBans = onGetBans,
            onSearchUsers = onSearchUsers,
            onBanUser = onBanUser,
            onUnbanUser = onUnbanUser,
            initialUser
        )
    }
}
