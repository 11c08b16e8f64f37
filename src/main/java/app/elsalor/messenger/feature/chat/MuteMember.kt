/*
 * Mutes one group member for a given number of minutes: it calls requireManager, then
 * onMuteMember, then reloadMembers with the shared loading, error, member and invite states. Any
 * exception other than cancellation becomes text in actionError.
 */
package app.elsalor.messenger.feature.chat

import android.content.Context

import androidx.compose.runtime.MutableState

import app.elsalor.messenger.core.common.model.GroupMember
import app.elsalor.messenger.core.common.model.GroupPermissions

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope

/** Mutes a member for the given number of minutes. */
internal suspend fun muteMember(
    sheetMember: GroupMember,
    onMuteMember: (suspend (String, Int) -> Unit)?,
    minutes: Int,
    context: Context,
    onGetMembers: (suspend () -> List<GroupMember>),
    members: MutableState<List<GroupMember>>,
    currentUserId: String?,
    scope: CoroutineScope,
    isChannel: Boolean,
    onGetPermissions: (suspend () -> GroupPermissions),
    isLoading: MutableState<Boolean>,
    loadError: MutableState<String?>,
    mayInvite: MutableState<Boolean>,
    actionError: MutableState<String?>,
) {
    try {
        GroupMembersContent.requireManager(onGetMembers, members, currentUserId, sheetMember.id)
        // When onMuteMember is null the mute is skipped, but the reload still runs. Minutes
        // reaches the callback unchecked, so 0 or -5 is passed on as is.
        onMuteMember?.invoke(sheetMember.id, minutes)
        GroupMembersContent.reloadMembers(
            scope,
            onGetMembers,
            isChannel,
            onGetPermissions,
            context,
            isLoading,
            loadError,
            members,
            mayInvite,
            currentUserId,
        )
    } catch (e: Exception) {
        // Cancellation is rethrown so that it is not shown as an error.
        if (e is CancellationException) throw e
        actionError.value = e.message ?: context.getString(R.string.group_manage_save_error)
    }
}
