/*
 * Leaves a group and reports problems as Toasts. For a channel it first loads the members and only
 * leaves if the current user is found and is not Owner, so a missing loader or member counts as
 * refused. Any failure other than cancellation shows the exception's message, or a load-error
 * string if there is none.
 */
package app.elsalor.messenger.feature.chat

import android.content.Context
import android.widget.Toast
import app.elsalor.messenger.core.common.model.GroupMember
import app.elsalor.messenger.core.common.model.MemberRole
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal class LeaveGroupAction(
  private val isChannel: Boolean,
  private val onGetGroupMembers: (suspend () -> List<GroupMember>)?,
  private val context: Context,
  private val onLeaveGroup: (() -> Unit)?,
  private val currentUserId: String,
) {
  suspend fun run() {
    try {
      if (isChannel) {
        val members = onGetGroupMembers?.invoke()
        val me = members?.firstOrNull { it.id == currentUserId }
        // Stops here if the coroutine was cancelled while members were loading, so neither a Toast
        // nor the leave follows.
        currentCoroutineContext().ensureActive()
        if (me == null || me.role == MemberRole.Owner) {
          Toast.makeText(context, R.string.group_manage_owner_delete_warning, Toast.LENGTH_LONG).show()
          return
        }
      }
      onLeaveGroup?.invoke()
    } catch (e: Exception) {
      // Cancellation is rethrown so the calling coroutine still ends; only other errors become a
      // Toast.
      if (e is CancellationException) {
        throw e
      }
      Toast.makeText(
        context,
        e.message ?: context.getString(R.string.group_manage_load_error),
        Toast.LENGTH_LONG,
      ).show()
    }
  }
}
