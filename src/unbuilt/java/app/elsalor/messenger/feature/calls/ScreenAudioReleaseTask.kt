package app.elsalor.messenger.feature.calls

import kotlinx.coroutines.CoroutineScope

/**
 * Clears an ended screen-audio capture's mixing state, skipping it when the session
 * was released or the capture was already superseded.
 */
private class ScreenAudioReleaseTask(
    private val session: LiveKitSession,
    private val capture: LiveKitSession.ScreenCapture,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // The identity check keeps a late task from tearing down a newer capture's audio.
        if (session.released || session.screenShare.currentResource() !== capture) return
        // The gate drops screen audio before the mixing flag and voice processing are restored.
        session.microphoneGate.setScreenAudio(null)
        session.mixingScreenAudio = false
        session.restoreVoiceProcessing()
        session.updateScreenAudioCapture(ScreenAudioCaptureState.Unavailable)
        session.scheduleMicrophoneState()
    }
}
