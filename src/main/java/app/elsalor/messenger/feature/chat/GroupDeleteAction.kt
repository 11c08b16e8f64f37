/*
 * Suspending delete action that gives the current actions and an optional delete hook to
 * state.delete, then reports success through onGroupDeleted.
 */
package app.elsalor.messenger.feature.chat

/**
 * 群管理删除动作。
 *
 * 删除成功后通知调用方。
 */
internal class GroupDeleteAction(
    private val state: GroupManagementState,
    private val onGroupDeleted: () -> Unit,
    private val currentActions: () -> GroupManagementActions,
    private val onDeleteGroup: (suspend () -> Unit)?,
) {
    suspend operator fun invoke() {
        // Actions are fetched at call time, so the latest supplied set is used.
        val originalActions = currentActions()
        val deleted = state.delete(
            originalActions,
            {
                // When onDeleteGroup is null, this lambda does nothing.
                onDeleteGroup?.invoke()
            },
        )
        if (deleted) onGroupDeleted()
    }
}
