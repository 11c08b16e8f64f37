/*
 * Describes a call by its id, remote user, type, participant role and optional avatar URL, with
 * roomName defaulting to null.
 */
package app.elsalor.messenger.core.common.model

data class CallInfo(
    val callId: String,
    val remoteUserId: String,
    val remoteName: String,
    val remoteAvatarUrl: String?,
    val callType: CallType,
    val participantRole: CallParticipantRole,
    val roomName: String? = null,
)
