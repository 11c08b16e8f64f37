/*
 * Supplies WebRTC video encoders for screen sharing. The codec list and most encoders come from
 * LiveKit's CustomVideoEncoderFactory, and VP9 is sent only to HardwareVideoEncoderFactory. bind
 * builds both factories on the given EGL context. Before bind, the delegate is built lazily with
 * no context, and a request for VP9 returns null.
 */
package app.elsalor.messenger.feature.calls

import io.livekit.android.webrtc.CustomVideoEncoderFactory
import livekit.org.webrtc.EglBase
import livekit.org.webrtc.HardwareVideoEncoderFactory
import livekit.org.webrtc.VideoCodecInfo
import livekit.org.webrtc.VideoEncoder
import livekit.org.webrtc.VideoEncoderFactory

internal class ScreenVideoEncoderFactory : VideoEncoderFactory {
    @Volatile private var delegate: CustomVideoEncoderFactory? = null
    @Volatile private var hardware: HardwareVideoEncoderFactory? = null

    fun bind(egl: EglBase.Context) {
        delegate = CustomVideoEncoderFactory(egl, true, false)
        hardware = HardwareVideoEncoderFactory(egl, true, false)
    }

    /**
     * Double-checked locking on the volatile field, so callers that arrive together build one
     * delegate without a context; a later bind replaces it.
     */
    private fun delegate(): CustomVideoEncoderFactory =
        delegate ?: synchronized(this) {
            delegate ?: CustomVideoEncoderFactory(null, true, false).also {
                delegate = it
            }
        }

    override fun getSupportedCodecs(): Array<VideoCodecInfo> =
        delegate().supportedCodecs

    override fun createEncoder(info: VideoCodecInfo): VideoEncoder? =
        if (info.name.equals("VP9", ignoreCase = true)) {
            hardware?.createEncoder(info)
        } else {
            delegate().createEncoder(info)
        }
}
