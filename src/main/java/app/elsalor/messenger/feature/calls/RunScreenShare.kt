package app.elsalor.messenger.feature.calls

import android.content.Intent
import android.util.Log

private suspend fun runScreenShare(session: LiveKitSession, requestId: String, data: Intent) {
    try {
        session.startScreenShare(requestId, data)
    } catch (e: Exception) {
        // Any failure cancels this request's pending permission and is logged, not rethrown.
        session.cancelScreenSharePermission(requestId)
        Log.w("GroupCallController", "Screen share failed", e)
    }
}
