package app.elsalor.messenger.feature.calls

import android.util.Log

// Applies noise suppression on the session and publishes the new value only
// while that session is still current; the in-progress flag is always cleared.
internal suspend fun CallController.toggleNoiseSuppressionFor(session: LiveKitSession, enabled: Boolean) {
    try {
        session.setNoiseSuppression(enabled)
        // The session may have been replaced while the call above suspended.
        if (liveKitSession === session) {
            _isNoiseSuppressed.value = enabled
        }
    } catch (e: Exception) {
        Log.w("CallController", "Failed to change microphone noise suppression", e)
    } finally {
        // Runs on success, failure and cancellation, so the flag never stays set.
        noiseSuppressionChangeInProgress = false
    }
}
