package app.elsalor.messenger.feature.calls

import kotlinx.coroutines.flow.FlowCollector

internal class PausedScreenSharesMirrorCollector(
    private val controller: CallController,
    private val session: LiveKitSession,
) : FlowCollector<Map<ScreenShareKey, PausedScreenShare>> {
    override suspend fun emit(value: Map<ScreenShareKey, PausedScreenShare>) {
        // Values from a replaced session are dropped so they cannot overwrite the current
        // session's map.
        if (controller.liveKitSession === session) {
            controller._pausedScreenShares.value = value
        }
    }
}
