/*
 * Describes a group call's room, chat, participants, call type and local mute, deafen and video
 * flags.
 */
package app.elsalor.messenger.core.common.model

data class GroupCallState(
    val roomId: String,
    val chatId: String,
    val participants: List<GroupCallParticipant>,
    val callType: CallType,
    val isLocalMuted: Boolean = false,
    val isSelfDeafened: Boolean = false,
    val isLocalVideoEnabled: Boolean = true
)
