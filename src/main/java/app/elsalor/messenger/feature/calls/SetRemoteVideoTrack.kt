package app.elsalor.messenger.feature.calls

import io.livekit.android.room.track.VideoTrack

internal fun CallController.setRemoteVideoTrack(track: VideoTrack) {
  // Replaces any previous remote track; only the latest one is kept.
  _remoteVideoTrack.value = track
}
