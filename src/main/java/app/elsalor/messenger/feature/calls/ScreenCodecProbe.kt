/*
 * Checks whether screen sharing can use a hardware VP9 encoder at the given size, frame rate and
 * bitrate. It first filters the platform codec list for suitable hardware VP9 encoders. It then
 * creates the WebRTC hardware encoder and requires its implementation name to be one of those
 * codecs. Finally it encodes one keyframe and waits for the output callback. The result is the
 * default selection when no VP9 encoder is found, Rejected when init, encode or the callback
 * fails, and Failed on any exception; a created encoder is released in every case.
 */
package app.elsalor.messenger.feature.calls

import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import livekit.org.webrtc.EglBase
import livekit.org.webrtc.EncodedImage
import livekit.org.webrtc.HardwareVideoEncoderFactory
import livekit.org.webrtc.JavaI420Buffer
import livekit.org.webrtc.VideoCodecStatus
import livekit.org.webrtc.VideoEncoder
import livekit.org.webrtc.VideoFrame

object ScreenCodecProbe {
    suspend fun check(
        profile: ScreenShareProfile,
        width: Int,
        height: Int,
        egl: EglBase.Context
    ): ScreenCodecSelection = withContext(Dispatchers.Default) {
        try {
            // isHardwareAccelerated needs API 29, so older devices get the default selection
            // without probing.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return@withContext ScreenCodecSelection()
            val capable = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.filter { codec ->
                // Only hardware VP9 encoders that accept the size in both
                // orientations, the target bitrate and surface input qualify.
                codec.isEncoder &&
                    codec.isHardwareAccelerated &&
                    codec.supportedTypes.any { type ->
                        type.equals(MediaFormat.MIMETYPE_VIDEO_VP9, ignoreCase = true)
                    } &&
                    runCatching {
                        // Any exception while reading the capabilities makes getOrDefault(false)
                        // drop that codec instead of failing the whole probe.
                        val capabilities = codec.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_VP9)
                        val video = requireNotNull(capabilities.videoCapabilities)
                        // Both width×height and height×width must pass, e.g. 1280x720 and
                        // 720x1280, so rotating the screen keeps the codec usable.
                        val supportsOrientation =
                            video.areSizeAndRateSupported(width, height, profile.fps.toDouble()) &&
                                video.areSizeAndRateSupported(height, width, profile.fps.toDouble())
                        supportsOrientation &&
                            video.bitrateRange.contains(profile.quality.bitrate) &&
                            capabilities.colorFormats.contains(
                                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
                            )
                    }.getOrDefault(false)
            }.map { it.name }.toSet()
            if (capable.isEmpty()) return@withContext ScreenCodecSelection()

            val factory = HardwareVideoEncoderFactory(egl, true, false)
            val vp9 = factory.supportedCodecs.firstOrNull {
                it.name.equals("VP9", ignoreCase = true)
            } ?: return@withContext ScreenCodecSelection()
            val encoder = factory.createEncoder(vp9)
                ?: return@withContext ScreenCodecSelection()
            try {
                // The encoder WebRTC picked must be one of the MediaCodec names that passed the
                // filter above; otherwise its limits were never checked.
                if (encoder.implementationName !in capable) return@withContext ScreenCodecSelection()
                val called = CountDownLatch(1)
                // Settings takes kbps, so the bitrate is divided by 1000, e.g. 2_500_000 becomes
                // 2500; the callback counts down the latch once encoded output arrives.
                val init = encoder.initEncode(
                    VideoEncoder.Settings(
                        Runtime.getRuntime().availableProcessors(),
                        width,
                        height,
                        profile.quality.bitrate / 1_000,
                        profile.fps,
                        1,
                        false,
                        VideoEncoder.Capabilities(false)
                    )
                ) { _, _ -> called.countDown() }
                if (init != VideoCodecStatus.OK) {
                    return@withContext ScreenCodecSelection(
                        check = ScreenCodecCheck.Rejected
                    )
                }

                val buffer = JavaI420Buffer.allocate(width, height)
                // Every Y, U and V byte is set to 0x80; rewind is needed because put advanced each
                // plane's position to the end.
                listOf(buffer.dataY, buffer.dataU, buffer.dataV).forEach { plane ->
                    while (plane.hasRemaining()) plane.put(0x80.toByte())
                    plane.rewind()
                }
                val frame = VideoFrame(buffer, 0, System.nanoTime())
                // The frame is released in finally, so it is freed even when encode throws.
                val status = try {
                    encoder.encode(frame, VideoEncoder.EncodeInfo(arrayOf(EncodedImage.FrameType.VideoFrameKey)))
                } finally {
                    frame.release()
                }
                // Success needs both an OK status and a callback within 750 ms; await blocks this
                // Default dispatcher thread up to that long.
                return@withContext if (status == VideoCodecStatus.OK && called.await(750, TimeUnit.MILLISECONDS)) {
                    ScreenCodecSelection(codec = DiagnosticCodec.Vp9, check = ScreenCodecCheck.HardwareEncoded)
                } else {
                    ScreenCodecSelection(check = ScreenCodecCheck.Rejected)
                }
            } finally {
                encoder.release()
            }
        } catch (e: Exception) {
            ScreenCodecSelection(check = ScreenCodecCheck.Failed)
        }
    }
}
