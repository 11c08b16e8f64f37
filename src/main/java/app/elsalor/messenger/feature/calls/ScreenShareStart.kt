package app.elsalor.messenger.feature.calls

import android.content.Intent
import android.util.Log

internal suspend fun startScreenShareRequest(
    session: LiveKitSession,
    requestId: String,
    data: Intent,
) {
    try {
        session.startScreenShare(requestId, data)
    } catch (e: Exception) {
        // On failure the permission request is cancelled and the error is logged, not rethrown.
        session.cancelScreenSharePermission(requestId)
        Log.w("CallController", "startScreenShare failed", e)
    }
}
