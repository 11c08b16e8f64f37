/*
 * Builds the call's LiveKit room in one expression: the encoder factory is created first and
 * passed into the overrides, then bound to the EGL context that exists only once the room is
 * built, and the room is returned.
 */
@file:JvmName("CallRoomFactoryKt")

package app.elsalor.messenger.feature.calls

import android.content.Context

import io.livekit.android.AudioOptions
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.RoomOptions
import io.livekit.android.audio.NoAudioHandler
import io.livekit.android.room.participant.AudioTrackPublishDefaults
import io.livekit.android.room.participant.VideoTrackPublishDefaults
import io.livekit.android.room.track.VideoEncoding

/**
 * Creates a LiveKit room with adaptive streaming and dynacast, tuned publish defaults,
 * and a video encoder factory that is bound to the room's EGL context.
 */
internal fun createCallRoom(context: Context) = run {
    val videoEncoderFactory = ScreenVideoEncoderFactory()
    // Audio publishes at 24 kbps with DTX and RED, video encodes at up to 1.7 Mbps and 30 fps, and
    // the device module turns off hardware noise suppression and stereo input.
    val room = LiveKit.create(
        appContext = context,
        options = RoomOptions(
            adaptiveStream = true,
            dynacast = true,
            audioTrackPublishDefaults = AudioTrackPublishDefaults(
                audioBitrate = 24_000,
                dtx = true,
                red = true
            ),
            videoTrackPublishDefaults = VideoTrackPublishDefaults(
                videoEncoding = VideoEncoding(
                    maxBitrate = 1_700_000,
                    maxFps = 30
                )
            )
        ),
        overrides = LiveKitOverrides(
            videoEncoderFactory = videoEncoderFactory,
            audioOptions = AudioOptions(
                audioHandler = NoAudioHandler(),
                javaAudioDeviceModuleCustomizer = {
                    it.setUseHardwareNoiseSuppressor(false)
                        .setUseStereoInput(false)
                }
            )
        )
    )
    // Capture is capped at 30 fps too, matching the encoding ceiling; copy keeps every other
    // capture default.
    room.videoTrackCaptureDefaults = room.videoTrackCaptureDefaults.copy(
        captureParams = room.videoTrackCaptureDefaults.captureParams.copy(maxFps = 30)
    )
    videoEncoderFactory.bind(room.lkObjects.eglBase.eglBaseContext)
    room
}
