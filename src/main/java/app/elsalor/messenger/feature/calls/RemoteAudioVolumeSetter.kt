package app.elsalor.messenger.feature.calls

import io.livekit.android.room.track.RemoteAudioTrack

/** Applies a remote track volume through the volume worker. */
private class RemoteAudioVolumeSetter(private val worker: RemoteTrackVolumeWorker) :
    (RemoteAudioTrack, Double) -> Unit {
    /**
     * Volume changes go through the worker, not straight to the track.
     */
    override fun invoke(track: RemoteAudioTrack, volume: Double) = worker.setVolume(track, volume)
}
