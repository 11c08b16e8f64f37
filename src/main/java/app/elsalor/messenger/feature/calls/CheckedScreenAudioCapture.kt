/*
 * Passes each mixer buffer request through to the wrapped capturer and returns its response. It
 * throws IllegalStateException when the response, or its byte buffer, is null. The available
 * callback runs once, on the first buffer that passes both checks.
 */
package app.elsalor.messenger.feature.calls

import io.livekit.android.audio.MixerAudioBufferCallback
import java.nio.ByteBuffer

internal class CheckedScreenAudioCapture(
    private val capturer: MixerAudioBufferCallback,
    private val available: () -> Unit,
) : MixerAudioBufferCallback() {
    private var received = false

    override fun onBufferRequest(
        originalBuffer: ByteBuffer,
        audioFormat: Int,
        channelCount: Int,
        sampleRate: Int,
        bytesRead: Int,
        captureTimeNs: Long,
    ): BufferResponse {
        val response = checkNotNull(
            capturer.onBufferRequest(
                originalBuffer,
                audioFormat,
                channelCount,
                sampleRate,
                bytesRead,
                captureTimeNs,
            ),
        ) { "SDK playback capture did not provide a PCM buffer" }
        checkNotNull(response.byteBuffer) { "SDK playback capture returned an empty PCM response" }
        // Failed checks throw before this point, so a request that fails never triggers available.
        if (!received) {
            received = true
            available()
        }
        return response
    }
}
