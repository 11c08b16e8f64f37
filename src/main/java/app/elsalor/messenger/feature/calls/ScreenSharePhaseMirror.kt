package app.elsalor.messenger.feature.calls

internal suspend fun CallController.mirrorScreenSharePhase(session: LiveKitSession) {
    // Suspends until the phase flow completes or the caller is cancelled.
    session.screenSharePhase.collect(ScreenSharePhaseCollector(this, session))
}
