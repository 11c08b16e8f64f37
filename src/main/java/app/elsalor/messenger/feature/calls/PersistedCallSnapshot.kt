/*
 * Flat record of one call's persisted state: identifiers, remote party details, type, role, phase
 * and local audio and video flags.
 */
package app.elsalor.messenger.feature.calls

import app.elsalor.messenger.core.common.model.CallParticipantRole
import app.elsalor.messenger.core.common.model.CallType

data class PersistedCallSnapshot(
    val callId: String,
    val remoteUserId: String,
    val remoteName: String,
    val remoteAvatarUrl: String?,
    val callType: CallType,
    val participantRole: CallParticipantRole,
    val phase: PersistedCallPhase,
    val startedAtMs: Long?,
    val isMuted: Boolean,
    val wantsLocalVideo: Boolean,
    val roomName: String? = null,
    val isSelfDeafened: Boolean = false,
    val muteBeforeDeafen: Boolean = false,
    val savedAtMs: Long = System.currentTimeMillis(),
)
