package app.elsalor.messenger.feature.calls

/** States of screen-audio capture. */
enum class ScreenAudioCaptureState {
    Idle,
    Starting,
    Capturing,
    Unavailable,
    /**
     * Kept apart from Unavailable so the Android version can be reported as the cause.
     */
    UnsupportedAndroidVersion,
}
