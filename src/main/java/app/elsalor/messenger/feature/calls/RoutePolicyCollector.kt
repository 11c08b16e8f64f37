package app.elsalor.messenger.feature.calls

import app.elsalor.messenger.data.realtime.RealtimeEvent

import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards each collected event unchanged to the controller's route policy handler.
 */
internal class RoutePolicyCollector(
    private val controller: CallController,
) : FlowCollector<RealtimeEvent> {
    override suspend fun emit(event: RealtimeEvent) {
        controller.routePolicyEvent(event)
    }
}
