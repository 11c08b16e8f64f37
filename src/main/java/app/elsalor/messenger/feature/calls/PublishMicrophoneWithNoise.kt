package app.elsalor.messenger.feature.calls

/**
 * Noise suppression follows the flag's value, read once at publish time.
 */
private suspend fun publishMicrophoneWithNoise(session: LiveKitSession, controller: CallController) {
    session.publishMicrophone(controller._isNoiseSuppressed.value)
}
