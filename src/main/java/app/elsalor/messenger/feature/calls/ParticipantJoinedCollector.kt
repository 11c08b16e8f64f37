package app.elsalor.messenger.feature.calls

import app.elsalor.messenger.data.realtime.RealtimeEvent
import kotlinx.coroutines.flow.FlowCollector

internal class ParticipantJoinedCollector(
    private val controller: GroupCallController,
) : FlowCollector<RealtimeEvent.GroupCallParticipantJoined> {
    override suspend fun emit(joined: RealtimeEvent.GroupCallParticipantJoined) {
        // Events are dropped when no room is active or they name another room.
        val currentRoomId = controller.activeRoomId ?: return
        if (joined.roomId != currentRoomId) return
        // The current user is never added to the participant state.
        if (joined.userId == controller.currentUserId) return
        controller.addParticipantToState(
            joined.userId, joined.username, joined.displayName, joined.avatarUrl,
        )
    }
}
