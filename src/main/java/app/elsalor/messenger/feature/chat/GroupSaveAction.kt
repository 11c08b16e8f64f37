/*
 * Suspending save action that hands the current actions to state.save and, only on a true result,
 * calls onSaved and then shows the saved toast.
 */
package app.elsalor.messenger.feature.chat

import android.content.Context

/**
 * 群管理保存动作：保存成功后调用 onSaved 并提示已保存。
 */
internal class GroupSaveAction(
    private val state: GroupManagementState,
    private val onSaved: () -> Unit,
    private val currentActions: () -> GroupManagementActions,
    private val context: Context,
) {
    suspend operator fun invoke() {
        val originalActions = currentActions()
        if (state.save(originalActions)) {
            onSaved()
            groupManagementToast(context, R.string.group_manage_saved)
        }
    }
}
