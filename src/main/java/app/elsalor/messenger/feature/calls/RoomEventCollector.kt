package app.elsalor.messenger.feature.calls

import io.livekit.android.events.RoomEvent
import kotlinx.coroutines.flow.FlowCollector

/**
 * Passes each room event to the session; a released session ignores it.
 */
private class RoomEventCollector(
    private val session: LiveKitSession,
) : FlowCollector<RoomEvent> {
    override suspend fun emit(value: RoomEvent) {
        // Events that arrive after release are dropped, and collection of the flow keeps running.
        if (!session.released) session.handleRoomEvent(value)
    }
}
