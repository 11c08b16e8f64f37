package app.elsalor.messenger.feature.calls

import kotlinx.coroutines.CoroutineScope

/** Marks screen audio as capturing while this capture's audio is the one mixed into the microphone. */
private class ScreenAudioCapturingCheck(
    private val session: LiveKitSession,
    private val capture: LiveKitSession.ScreenCapture,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // A released session, a newer capture, or audio not mixed into the gate leaves the state
        // unchanged.
        if (!session.released &&
            session.screenShare.currentResource() === capture &&
            session.microphoneGate.screenAudio === capture.audio
        ) {
            session.updateScreenAudioCapture(ScreenAudioCaptureState.Capturing)
        }
    }
}
