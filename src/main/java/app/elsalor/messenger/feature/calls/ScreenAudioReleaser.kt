package app.elsalor.messenger.feature.calls

import io.livekit.android.audio.ScreenAudioCapturer

/** Releases the screen-audio capturer's resources. */
private class ScreenAudioReleaser(private val capturer: ScreenAudioCapturer) : () -> Unit {
    /**
     * This call releases only the capturer's audio resources.
     */
    override fun invoke() = capturer.releaseAudioResources()
}
