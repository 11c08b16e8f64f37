/*
 * Invoking it stores its member in the shared action-sheet state. Being a () -> Unit, it can be
 * passed directly as a click callback.
 */
package app.elsalor.messenger.feature.chat

import androidx.compose.runtime.MutableState

import app.elsalor.messenger.core.common.model.GroupMember

/** Открывает нижний sheet действий для выбранного участника. */
internal class SelectMemberAction(
    private val member: GroupMember,
    private val actionSheetMember: MutableState<GroupMember?>,
) : () -> Unit {
    override fun invoke() {
        actionSheetMember.value = member
    }
}
