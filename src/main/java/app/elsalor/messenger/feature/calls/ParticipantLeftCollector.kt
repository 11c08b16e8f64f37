package app.elsalor.messenger.feature.calls

import app.elsalor.messenger.data.realtime.RealtimeEvent
import kotlinx.coroutines.flow.FlowCollector

internal class ParticipantLeftCollector(
    private val controller: GroupCallController,
) : FlowCollector<RealtimeEvent.GroupCallParticipantLeft> {
    override suspend fun emit(left: RealtimeEvent.GroupCallParticipantLeft) {
        val currentRoomId = controller.activeRoomId ?: return
        // Only leaves from the active room count; with no active room, all are dropped.
        if (left.roomId != currentRoomId) return
        controller.removeParticipantFromState(left.userId)
    }
}
