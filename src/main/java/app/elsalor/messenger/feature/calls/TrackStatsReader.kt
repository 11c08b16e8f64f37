package app.elsalor.messenger.feature.calls

import io.livekit.android.room.track.Track
import livekit.org.webrtc.RTCStatsReport

/** Reads a track's WebRTC statistics. */
private class TrackStatsReader {
    /**
     * Suspends until the track returns its statistics report.
     */
    suspend operator fun invoke(track: Track): RTCStatsReport = track.getRTCStats()
}
