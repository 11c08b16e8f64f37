package app.elsalor.messenger.feature.calls

import app.elsalor.messenger.data.realtime.RealtimeEvent
import kotlinx.coroutines.flow.FlowCollector

internal class CallEndedCollector(
    private val controller: GroupCallController,
) : FlowCollector<RealtimeEvent.GroupCallEnded> {
    override suspend fun emit(ended: RealtimeEvent.GroupCallEnded) {
        val currentRoomId = controller.activeRoomId ?: return
        // An end event for any other room must not end the active call.
        if (ended.roomId != currentRoomId) return
        controller.endCall(ended.reason)
    }
}
