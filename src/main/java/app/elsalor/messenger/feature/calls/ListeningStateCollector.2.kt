package app.elsalor.messenger.feature.calls

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector form of observeListeningState that writes only while its session is still current.
 */
private class ListeningStateCollector(
    private val controller: GroupCallController,
    private val session: LiveKitSession,
) : FlowCollector<CallListeningState> {
    override suspend fun emit(value: CallListeningState) {
        if (controller.liveKitSession == session) controller._listeningState.value = value
    }
}
