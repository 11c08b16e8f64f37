package app.elsalor.messenger.feature.chat.controller

import app.elsalor.messenger.data.realtime.RealtimeEvent

import kotlinx.coroutines.flow.SharedFlow

/**
 * Passes each realtime event to the controller's handler.
 */
internal suspend fun observeRealtimeEvents(
    realtimeEvents: SharedFlow<RealtimeEvent>,
    controller: ChatThreadController,
) {
    // A SharedFlow never completes, so this returns only through cancellation.
    realtimeEvents.collect(controller::handleRealtimeEvent)
}
