/*
 * Takes admin rights away from one group member: it calls requireManager first, then onSetAdmin
 * with false, then reloadMembers with the shared loading, error, member and invite states. Any
 * exception other than cancellation becomes text in actionError.
 */
package app.elsalor.messenger.feature.chat

import android.content.Context

import androidx.compose.runtime.MutableState

import app.elsalor.messenger.core.common.model.GroupMember
import app.elsalor.messenger.core.common.model.GroupPermissions

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope

/** Removes admin rights from a member. */
internal suspend fun demoteMember(
    sheetMember: GroupMember,
    onSetAdmin: (suspend (String, Boolean) -> Unit),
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
        // If this check throws, neither onSetAdmin nor the reload runs.
        GroupMembersContent.requireManager(onGetMembers, members, currentUserId, sheetMember.id)
        onSetAdmin(sheetMember.id, false)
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
        // Rethrowing cancellation lets the caller's coroutine stop, instead of a cancelled job
        // being shown as an error.
        if (e is CancellationException) throw e
        // A null message falls back to the generic save error text.
        actionError.value = e.message ?: context.getString(R.string.group_manage_save_error)
    }
}
