package app.elsalor.messenger.feature.calls

/**
 * Publishes the camera, always passing true as its single flag.
 */
private suspend fun publishCameraOn(session: LiveKitSession) {
    session.publishCamera(true)
}
