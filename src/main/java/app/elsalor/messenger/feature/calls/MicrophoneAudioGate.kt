package app.elsalor.messenger.feature.calls

import android.media.AudioFormat
import io.livekit.android.audio.AudioBufferCallback
import java.nio.ByteBuffer

/**
 * Gates microphone PCM before WebRTC consumes it. While interrupted or closed, buffers stay
 * silent whatever the mute state is.
 */
class MicrophoneAudioGate : AudioBufferCallback {
    @Volatile
    var muted: Boolean = false

    @Volatile
    var interrupted: Boolean = false

    @Volatile
    var closed: Boolean = false

    @Volatile
    var screenAudio: AudioBufferCallback? = null

    override fun onBuffer(
        buffer: ByteBuffer,
        audioFormat: Int,
        channelCount: Int,
        sampleRate: Int,
        bytesRead: Int,
        captureTimeNs: Long,
    ): Long {
        // Read once, so the later check catches only a mute set while screen audio was mixing.
        val wasMuted = muted
        if (wasMuted || interrupted || closed) silence(buffer, bytesRead, audioFormat)
        if (interrupted || closed) {
            return captureTimeNs
        }
        // Screen audio is still mixed in while the microphone is muted.
        val processedTime = screenAudio?.onBuffer(
            buffer,
            audioFormat,
            channelCount,
            sampleRate,
            bytesRead,
            captureTimeNs,
        ) ?: captureTimeNs
        // State may have changed while screen audio was being mixed; a buffer that was not
        // silenced before must not reach WebRTC if the gate has closed since.
        if (interrupted || closed || (!wasMuted && muted)) {
            silence(buffer, bytesRead, audioFormat)
        }
        return processedTime
    }

    private fun silence(buffer: ByteBuffer, bytesRead: Int, audioFormat: Int) {
        // A duplicate with cleared bounds writes from index zero without moving the caller's
        // position or limit.
        val audio = buffer.duplicate()
        audio.clear()
        // Clamped so a negative or oversized count never writes past capacity.
        val bytes = bytesRead.coerceIn(0, audio.remaining())
        // 8-bit PCM is unsigned, so its silence is the midpoint 0x80; other encodings use 0.
        val fill = if (audioFormat == AudioFormat.ENCODING_PCM_8BIT) {
            0x80.toByte()
        } else {
            0.toByte()
        }
        repeat(bytes) { audio.put(fill) }
    }
}
