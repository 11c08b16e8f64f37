/*
 * Turns the group-management back action into a plain function value that passes its four captured
 * values to groupManagementBack.
 */
package app.elsalor.messenger.feature.chat

import androidx.compose.runtime.MutableState

/**
 * 群管理页的返回动作，转发给返回处理逻辑。
 */
internal class GroupBackHandler(
    private val state: GroupManagementState,
    private val onDismiss: () -> Unit,
    private val afterDiscard: MutableState<(() -> Unit)?>,
    private val discardConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The MutableState holders are passed themselves, not their current values, so
        // groupManagementBack sees the live state.
        groupManagementBack(state, onDismiss, afterDiscard, discardConfirm)
    }
}
