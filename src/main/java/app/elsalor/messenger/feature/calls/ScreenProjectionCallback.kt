package app.elsalor.messenger.feature.calls

import android.media.projection.MediaProjection

/**
 * When the projection stops, the screen share for this request id ends.
 */
private class ScreenProjectionCallback(
    private val session: LiveKitSession,
    private val requestId: String,
) : MediaProjection.Callback() {
    override fun onStop() = session.screenShare.stop(requestId)
}
