/*
 * Removes one member after a permission check, then reloads the member list, keeping actionBusy
 * set throughout and reporting failures in actionError.
 */
package app.elsalor.messenger.feature.chat

import app.elsalor.messenger.core.common.model.GroupMember

internal suspend fun removeMember(
    member: GroupMember,
    onRemoveMember: suspend (String) -> Unit,
    context: android.content.Context,
    actionBusy: androidx.compose.runtime.MutableState<Boolean>,
    onGetMembers: suspend () -> List<GroupMember>,
    members: androidx.compose.runtime.MutableState<List<GroupMember>>,
    currentUserId: String,
    scope: kotlinx.coroutines.CoroutineScope,
    isChannel: Boolean,
    onGetPermissions: suspend () -> app.elsalor.messenger.core.common.model.GroupPermissions,
    isLoading: androidx.compose.runtime.MutableState<Boolean>,
    loadError: androidx.compose.runtime.MutableState<String?>,
    mayInvite: androidx.compose.runtime.MutableState<Boolean>,
    actionError: androidx.compose.runtime.MutableState<String?>,
) {
    // Set first so member rows hide their kick controls while this runs.
    actionBusy.value = true
    try {
        // If requireManager throws, the catch reports it and onRemoveMember is never called.
        requireManager(
            getMembers = onGetMembers,
            membersState = members,
            actorId = currentUserId,
            targetId = member.id,
        )
        onRemoveMember(member.id)
        // Runs only after onRemoveMember returns without throwing.
        reloadMembers(
            scope = scope,
            onGetMembers = onGetMembers,
            isChannel = isChannel,
            onGetPermissions = onGetPermissions,
            context = context,
            isLoading = isLoading,
            loadError = loadError,
            members = members,
            mayInvite = mayInvite,
            currentUserId = currentUserId,
        )
    } catch (e: Exception) {
        // Rethrown so coroutine cancellation propagates instead of appearing as an error message.
        if (e is kotlinx.coroutines.CancellationException) throw e
        actionError.value = e.message ?: context.getString(R.string.group_manage_save_error)
    } finally {
        // Reset in finally after success, error or cancellation alike.
        actionBusy.value = false
    }
}
