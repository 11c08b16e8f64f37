package app.elsalor.messenger.feature.calls

import kotlinx.coroutines.flow.FlowCollector

internal class ListeningStateCollector(
    private val controller: CallController,
    private val session: LiveKitSession,
) : FlowCollector<CallListeningState> {
    override suspend fun emit(value: CallListeningState) {
        // Identity, not equality: late values from a replaced session are dropped.
        if (controller.liveKitSession === session) {
            controller._listeningState.value = value
        }
    }
}
