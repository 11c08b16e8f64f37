/*
 * Builds the per-index content for a lazy list of group members, drawing each member as a
 * MemberRow marked for the current user and channel mode. The kick control shows only for an admin
 * viewing another, non-owner member while no action is running.
 */
package app.elsalor.messenger.feature.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import app.elsalor.messenger.core.common.model.GroupMember
import app.elsalor.messenger.core.common.model.MemberRole

/**
 * Tapping more stores the member in actionSheetMember; that callback is remembered per member, so
 * recompositions reuse it.
 */
fun MemberItemContent(
    items: List<GroupMember>,
    isCurrentUserAdmin: Boolean,
    currentUserId: String,
    isChannel: Boolean,
    actionBusy: androidx.compose.runtime.MutableState<Boolean>,
    actionSheetMember: androidx.compose.runtime.MutableState<GroupMember?>,
): @Composable LazyItemScope.(index: Int) -> Unit = { index ->
    val member = items[index]
    val showKick =
        isCurrentUserAdmin &&
            member.id != currentUserId &&
            member.role != MemberRole.Owner &&
            !actionBusy.value
    val onMoreClick = remember(member) {
        { actionSheetMember.value = member }
    }
    MemberRow(
        member = member,
        isCurrentUser = member.id == currentUserId,
        isChannel = isChannel,
        showKick = showKick,
        onMoreClick = onMoreClick,
    )
}
