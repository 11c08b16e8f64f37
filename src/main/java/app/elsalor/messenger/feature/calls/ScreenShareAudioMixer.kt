/*
 * Wraps another audio buffer callback so a mixing failure restores the captured bytes, closes the
 * wrapper once and reports the exception. Every method is synchronized on the instance. After
 * close, onBuffer returns the capture time untouched and gain changes are ignored.
 */
package app.elsalor.messenger.feature.calls

import io.livekit.android.audio.AudioBufferCallback
import java.nio.ByteBuffer

class ScreenShareAudioMixer(
    private val mixer: AudioBufferCallback,
    private val release: () -> Unit,
    private val failed: (Exception) -> Unit,
    private val setCaptureGain: (Float) -> Unit = {}
) : AudioBufferCallback {
    private var closed = false
    private var backup = ByteArray(0)

    @Synchronized
    fun setGain(gain: Float) {
        require(gain.isFinite() && gain in 0f..1f)
        if (!closed) setCaptureGain(gain)
    }

    @Synchronized
    override fun onBuffer(
        buffer: ByteBuffer,
        audioFormat: Int,
        channelCount: Int,
        sampleRate: Int,
        bytesRead: Int,
        captureTimeNs: Long
    ): Long {
        if (closed) return captureTimeNs
        // Keep a copy of the captured bytes so they can be restored if the mixer fails.
        val original = buffer.duplicate()
        original.clear()
        val start = original.position()
        // clear sets the duplicate's limit to capacity, so bytesRead is clamped to it, e.g. 4000
        // against 3840 copies 3840; a negative value copies nothing.
        val length = bytesRead.coerceIn(0, original.remaining())
        // The backup array only grows and is reused across buffers.
        if (backup.size < length) backup = ByteArray(length)
        original.get(backup, 0, length)
        return try {
            mixer.onBuffer(buffer, audioFormat, channelCount, sampleRate, bytesRead, captureTimeNs)
        } catch (cause: Exception) {
            // Restoring goes through the duplicate so the caller's buffer position and limit stay
            // as the mixer left them.
            original.position(start)
            original.put(backup, 0, length)
            close()
            failed(cause)
            captureTimeNs
        }
    }

    @Synchronized
    fun close() {
        if (closed) return
        closed = true
        // A throwing release still leaves the mixer closed; only Exceptions reach failed.
        runCatching(release).onFailure { cause -> if (cause is Exception) failed(cause) }
    }
}
