package app.elsalor.messenger.feature.calls

import android.util.Log

internal suspend fun GroupCallController.toggleNoiseSuppressionChange(
    session: LiveKitSession,
    enabled: Boolean
) {
    try {
        session.setNoiseSuppression(enabled)
        // The session may have been replaced while the change was in flight.
        if (liveKitSession !== session) {
            return
        }
        _isNoiseSuppressed.value = enabled
    } catch (error: Exception) {
        Log.w("GroupCallController", "Failed to change microphone WebRTC noise suppression", error)
    } finally {
        // Runs on every exit, including the stale-session return and failures, so later toggles
        // are not locked out.
        noiseSuppressionChangeInProgress = false
    }
}
