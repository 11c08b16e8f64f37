/*
 * Kinds of call media source, including camera, screen and microphone.
 */
package app.elsalor.messenger.core.common.model

enum class CallMediaSource {
    Camera,
    ScreenVideo,
    Microphone,
    ScreenAudio,
    Unknown,
}
