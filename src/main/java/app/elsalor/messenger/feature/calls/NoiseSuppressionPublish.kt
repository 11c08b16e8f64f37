package app.elsalor.messenger.feature.calls

import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.track.LocalAudioTrack

/** Publishes a local microphone track with the voice publish options. */
private class NoiseSuppressionPublish(private val participant: LocalParticipant) {
    suspend operator fun invoke(track: LocalAudioTrack) {
        // Every microphone track is published with the same voice options.
        participant.publishAudioTrack(track, CallMediaProfiles.voice())
    }
}
