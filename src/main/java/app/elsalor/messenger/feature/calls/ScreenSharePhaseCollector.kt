package app.elsalor.messenger.feature.calls

import kotlinx.coroutines.flow.FlowCollector

internal class ScreenSharePhaseCollector(
    private val controller: CallController,
    private val session: LiveKitSession,
) : FlowCollector<ScreenSharePhase> {
    override suspend fun emit(value: ScreenSharePhase) {
        if (controller.liveKitSession !== session) return
        controller._screenSharePhase.value = value
        // The enabled flag follows the phase: true only for Sharing, false for every other phase.
        controller._isScreenShareEnabled.value = value == ScreenSharePhase.Sharing
    }
}
