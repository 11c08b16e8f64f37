package app.elsalor.messenger.feature.calls

import android.util.Log

import app.elsalor.messenger.core.common.model.CallMediaSource

private suspend fun setCameraEnabledFromService(
    session: LiveKitSession,
    enabled: Boolean,
    controller: GroupCallController,
    completed: () -> Unit,
) {
    try {
        session.setVideoEnabled(enabled)
        // The session may be replaced while setVideoEnabled suspends, so state is applied only if
        // it is still current.
        if (controller.liveKitSession == session) {
            controller.applyMediaState(session.mediaState.value)
            // The sound follows the camera state the session reports, not the requested flag. A
            // missing local entry counts as off.
            controller.soundEvents.cameraChanged(
                session.mediaState.value.local?.isEnabled(CallMediaSource.Camera) == true
            )
        }
    } catch (e: Exception) {
        Log.w("GroupCallController", "Camera toggle failed", e)
    } finally {
        // Runs on both success and failure, so the caller is always notified.
        completed()
    }
}
