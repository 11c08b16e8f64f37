/*
 * Runs the add-member flow on the caller's state holders: a permission check, the add call, an
 * optional author grant in channels, then a members reload. actionError is cleared at the start,
 * and actionBusy stays raised until finally lowers it. A failure after a successful add in author
 * mode still closes the dialog and reloads the list, and reports a partial-success message.
 */
package app.elsalor.messenger.feature.chat

import android.content.Context

import androidx.compose.runtime.MutableState

import app.elsalor.messenger.core.common.model.GroupMember
import app.elsalor.messenger.core.common.model.GroupPermissions

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope

/**
 * Добавление участника + set-admin для канала + reload.
 * Если участник уже добавлен, а назначение автором не удалось —
 * список всё равно обновляется, а ошибка сообщает о частичном успехе.
 */
internal suspend fun addMemberAction(
    onAddMember: suspend (String) -> Unit,
    userId: String,
    channel: Boolean,
    onSetAdmin: suspend (String, Boolean) -> Unit,
    context: Context,
    actionBusy: MutableState<Boolean>,
    actionError: MutableState<String?>,
    onGetMembers: suspend () -> List<GroupMember>,
    onGetPermissions: suspend () -> GroupPermissions,
    currentUserId: String,
    addMemberAsAuthor: MutableState<Boolean>,
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    loadError: MutableState<String?>,
    members: MutableState<List<GroupMember>>,
    mayInvite: MutableState<Boolean>,
    showAddMember: MutableState<Boolean>,
) {
    actionBusy.value = true
    actionError.value = null
    // Records that onAddMember returned, so the catch can tell a failed add from a failure after
    // the member already exists.
    var addSucceeded = false
    try {
        requireCanAdd(onGetMembers, channel, onGetPermissions, currentUserId)
        onAddMember(userId)
        addSucceeded = true
        // The author grant is tried only in channels with the toggle on, so a plain group never
        // calls onSetAdmin.
        if (channel && addMemberAsAuthor.value) {
            onSetAdmin(userId, true)
        }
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
        showAddMember.value = false
    } catch (ce: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of showing up as an action
        // error.
        throw ce
    } catch (e: Exception) {
        // For example, in a channel with the toggle on, the add returns and onSetAdmin throws.
        // addSucceeded is true, so the new member shows after the reload and the partial message
        // replaces e.message.
        if (addSucceeded && channel && addMemberAsAuthor.value) {
            showAddMember.value = false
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
            actionError.value = context.getString(R.string.group_manage_author_partial)
        } else {
            // The generic save error is used when the exception carries no message.
            actionError.value = e.message ?: context.getString(R.string.group_manage_save_error)
        }
    } finally {
        actionBusy.value = false
    }
}
