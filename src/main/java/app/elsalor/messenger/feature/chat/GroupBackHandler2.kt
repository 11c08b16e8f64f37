/*
 * A second function-object wrapper with the same constructor and body as GroupBackHandler,
 * forwarding its captured state and callbacks to groupManagementBack when invoked.
 */
package app.elsalor.messenger.feature.chat

import androidx.compose.runtime.MutableState

/**
 * 群管理页的另一处返回动作，与 [GroupBackHandler] 调用相同的返回处理逻辑。
 */
internal class GroupBackHandler2(
    private val state: GroupManagementState,
    private val onDismiss: () -> Unit,
    private val afterDiscard: MutableState<(() -> Unit)?>,
    private val discardConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        groupManagementBack(state, onDismiss, afterDiscard, discardConfirm)
    }
}
