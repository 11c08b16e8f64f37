/*
 * Unblocks a user after a manager check, then moves to the first tab and reloads both the members
 * list and the blocked list. actionBusy stays raised until finally lowers it. Any exception other
 * than cancellation becomes a message in actionError.
 */
package app.elsalor.messenger.feature.chat

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import app.elsalor.messenger.core.common.model.GroupBlockedMember
import app.elsalor.messenger.core.common.model.GroupMember
import app.elsalor.messenger.core.common.model.GroupPermissions

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope

/**
 * Разбан участника + переход на первую вкладку,
 * reload и списка участников, и заблокированных.
 */
internal suspend fun unblockMemberAction(
    onUnblockMember: suspend (String) -> Unit,
    userId: String,
    context: Context,
    actionBusy: MutableState<Boolean>,
    onGetMembers: suspend () -> List<GroupMember>,
    members: MutableState<List<GroupMember>>,
    currentUserId: String,
    selectedTab: MutableIntState,
    scope: CoroutineScope,
    channel: Boolean,
    onGetPermissions: suspend () -> GroupPermissions,
    isLoading: MutableState<Boolean>,
    loadError: MutableState<String?>,
    mayInvite: MutableState<Boolean>,
    onGetBlockedMembers: suspend () -> List<GroupBlockedMember>,
    isLoadingBlocked: MutableState<Boolean>,
    actionError: MutableState<String?>,
    blockedMembers: MutableState<List<GroupBlockedMember>>,
) {
    actionBusy.value = true
    try {
        // This runs before onUnblockMember, so if it throws, neither the unblock nor any reload
        // happens.
        requireManager(onGetMembers, members, currentUserId)
        onUnblockMember(userId)
        // Index 0 is set as soon as the unblock call returns, before either reload starts.
        selectedTab.intValue = 0
        reloadMembers(
            scope,
            onGetMembers,
            channel,
            onGetPermissions,
            context,
            isLoading,
            loadError,
            members,
            mayInvite,
            currentUserId,
        )
        // This runs only after reloadMembers returns, and it is handed the same actionError holder
        // as the action itself.
        reloadBlockedMembers(
            onGetBlockedMembers,
            scope,
            context,
            isLoadingBlocked,
            actionError,
            blockedMembers,
        )
    } catch (ce: CancellationException) {
        // Cancellation is rethrown so it ends the coroutine rather than being shown as an error.
        throw ce
    } catch (e: Exception) {
        actionError.value = e.message ?: context.getString(R.string.group_manage_save_error)
    } finally {
        actionBusy.value = false
    }
}
