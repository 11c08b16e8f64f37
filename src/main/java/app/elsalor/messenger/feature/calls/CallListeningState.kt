/*
 * Holds audio levels for remote participants and outgoing screen audio, plus the screen-capture
 * state.
 */
package app.elsalor.messenger.feature.calls

data class CallListeningState(
    val remote: Map<RemoteAudioKey, CallAudioLevel> = emptyMap(),
    val outgoingScreen: CallAudioLevel = CallAudioLevel(25),
    val screenCapture: ScreenAudioCaptureState = ScreenAudioCaptureState.Idle,
) {
    /**
     * Absent keys yield a default level.
     */
    fun level(key: RemoteAudioKey): CallAudioLevel = remote[key] ?: CallAudioLevel()
}
