package app.elsalor.messenger.feature.calls

import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track

/**
 * Publishes the started screen track with the profile's publish options, then checks that the
 * local screen-share publication carries that exact track.
 */
private class ScreenPublishStep(
    private val session: LiveKitSession,
    private val capture: LiveKitSession.ScreenCapture,
    private val profile: ScreenShareProfile,
) {
    suspend operator fun invoke(selection: ScreenCodecSelection) {
        // Throws ClassCastException if the capture's track is not a LocalVideoTrack.
        session.room.localParticipant.publishVideoTrack(
            capture.track as LocalVideoTrack,
            CallMediaProfiles.screen(profile, selection),
        )
        val subscribed = session.room.localParticipant.getTrackPublication(Track.Source.SCREEN_SHARE)?.track
        // Compares by identity: a missing publication, or one holding another track instance,
        // throws IllegalStateException.
        check(subscribed === capture.track)
    }
}
