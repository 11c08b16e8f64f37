package app.elsalor.messenger.feature.calls

import io.livekit.android.room.track.Track

import kotlinx.coroutines.flow.FlowCollector

/**
 * Applies the same check as observeCallMediaState, so a stale session neither publishes nor
 * applies state.
 */
private class MediaStateCollector(
    private val controller: GroupCallController,
    private val session: LiveKitSession,
) : FlowCollector<CallMediaState<Track>> {
    override suspend fun emit(value: CallMediaState<Track>) {
        if (controller.liveKitSession == session) {
            controller._mediaState.value = value
            controller.applyMediaState(value)
        }
    }
}
