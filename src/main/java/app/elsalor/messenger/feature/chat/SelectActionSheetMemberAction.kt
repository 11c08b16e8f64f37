/*
 * Zero-argument callable that, when invoked, writes its fixed member into the shared nullable
 * state, replacing whatever member was held.
 */
package app.elsalor.messenger.feature.chat

import androidx.compose.runtime.MutableState

internal class SelectActionSheetMemberAction(

    private val member: app.elsalor.messenger.core.common.model.GroupMember,

    private val actionSheetMember: MutableState<app.elsalor.messenger.core.common.model.GroupMember?>,

) : () -> Unit {

    override fun invoke() {

        actionSheetMember.value = member

    }

}
