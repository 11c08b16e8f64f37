package app.elsalor.messenger.feature.calls

import app.elsalor.messenger.core.common.model.CallMediaSource

import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack

import kotlinx.coroutines.flow.FlowCollector

internal class MediaStateCollector(
    private val controller: CallController,
    private val session: LiveKitSession,
) : FlowCollector<CallMediaState<Track>> {
    override suspend fun emit(value: CallMediaState<Track>) {
        if (controller.liveKitSession !== session) return
        controller._mediaState.value = value
        // Null when there is no local entry or its camera track is not a VideoTrack.
        controller._localVideoTrack.value = value.local
            ?.availableTrack(CallMediaSource.Camera) as? VideoTrack
        // Only the first remote entry is shown; with no remotes this becomes null.
        controller._remoteVideoTrack.value = value.remote.values
            .firstOrNull()
            ?.preferredVideoTrack() as? VideoTrack
    }
}
