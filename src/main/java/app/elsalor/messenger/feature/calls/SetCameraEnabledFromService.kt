package app.elsalor.messenger.feature.calls

import android.util.Log
import app.elsalor.messenger.core.common.model.CallMediaSource

/**
 * Turns the camera on [session] on or off and mirrors the result into the controller while
 * [session] is still the active one. Failures are logged; [completed] always runs.
 */
internal suspend fun CallController.setCameraEnabledFromService(session: LiveKitSession, enabled: Boolean, completed: () -> Unit) {
    try {
        try {
            session.setVideoEnabled(enabled)
        } catch (e: Exception) {
            Log.w("CallController", "toggleLocalVideo failed", e)
            // If the toggle fails, nothing is mirrored, but the finally block still runs
            // completed.
            return
        }
        try {
            // A session replaced meanwhile must not overwrite its successor's state.
            if (liveKitSession === session) {
                // Reads back the actual camera state, not the requested one; missing local state
                // counts as off.
                val localEnabled = session.mediaState.value.local?.isEnabled(CallMediaSource.Camera) == true
                _isLocalVideoEnabled.value = localEnabled
                soundEvents.cameraChanged(localEnabled)
                if (localEnabled) {
                    proximityManager.release()
                }
                persistCurrentState()
            }
        } catch (e: Exception) {
            Log.w("CallController", "toggleLocalVideo failed", e)
        }
    } finally {
        completed()
    }
}
