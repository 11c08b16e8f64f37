package app.elsalor.messenger.feature.calls

import kotlinx.coroutines.flow.FlowCollector

/**
 * Publishes phases only while the bound session is the controller's current session.
 */
private class ScreenSharePhaseCollector(
    private val controller: GroupCallController,
    private val session: LiveKitSession,
) : FlowCollector<ScreenSharePhase> {
    override suspend fun emit(value: ScreenSharePhase) {
        if (controller.liveKitSession == session) controller._screenSharePhase.value = value
    }
}
