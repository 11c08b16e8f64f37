/*
 * Builds the LiveKit publish options for outgoing call media: a fixed low-bitrate microphone
 * profile, and screen-share options derived from a share profile and a codec choice. Bitrate and
 * frame rate come from the profile, while the codec choice picks VP9 or VP8, the scalability mode
 * and whether a backup codec is attached.
 */
package app.elsalor.messenger.feature.calls

import io.livekit.android.room.participant.AudioTrackPublishOptions
import io.livekit.android.room.participant.BackupVideoCodec
import io.livekit.android.room.participant.VideoTrackPublishOptions
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoEncoding
import livekit.org.webrtc.RtpParameters

internal object CallMediaProfiles {
    fun voice(): AudioTrackPublishOptions = AudioTrackPublishOptions(
        audioBitrate = 24_000,
        dtx = true,
        red = true,
        source = Track.Source.MICROPHONE,
    )

    fun screen(
        profile: ScreenShareProfile,
        codec: ScreenCodecSelection,
    ): VideoTrackPublishOptions = VideoTrackPublishOptions(
        videoEncoding = VideoEncoding(
            profile.quality.bitrate,
            profile.fps,
        ),
        simulcast = true,
        videoCodec = if (codec.codec == DiagnosticCodec.Vp9) "vp9" else "vp8",
        source = Track.Source.SCREEN_SHARE,
        scalabilityMode = if (codec.codec == DiagnosticCodec.Vp9) {
            // With SVC, VP9 sends three spatial and three temporal layers; without it, VP9 sends a
            // single layer.
            if (codec.svc) "L3T3_KEY" else "L1T1"
        } else {
            null
        },
        // VP9 publications carry a VP8 backup for receivers that cannot decode VP9.
        backupCodec = if (codec.codec == DiagnosticCodec.Vp9) {
            BackupVideoCodec(
                "vp8",
                VideoEncoding(
                    profile.quality.bitrate,
                    profile.fps,
                ),
            )
        } else {
            null
        },
        degradationPreference = if (profile.mode == ScreenShareMode.Text) {
            RtpParameters.DegradationPreference.MAINTAIN_RESOLUTION
        } else {
            RtpParameters.DegradationPreference.MAINTAIN_FRAMERATE
        },
    )

    /**
     * Suppression is on only when it is requested and no screen audio is being mixed in.
     */
    fun noiseSuppression(
        requested: Boolean,
        mixingScreenAudio: Boolean,
    ) = requested && !mixingScreenAudio
}
