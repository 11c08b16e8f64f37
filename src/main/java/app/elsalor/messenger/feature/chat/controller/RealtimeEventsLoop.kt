/*
 * Forwards each realtime event to the controller's handler in arrival order; because a SharedFlow
 * never completes, invoke suspends until its coroutine is cancelled.
 */
package app.elsalor.messenger.feature.chat.controller

import app.elsalor.messenger.data.realtime.RealtimeEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharedFlow

private class RealtimeEventsLoop(
    private val realtimeEvents: SharedFlow<RealtimeEvent>,
    private val controller: ChatThreadController,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        realtimeEvents.collect { event ->
            controller.handleRealtimeEvent(event)
        }
    }
}
