package app.elsalor.messenger.feature.calls

// Internal mirror helpers for CallController: each one re-emits a session
// flow into the matching Compose state, scoped to the session that
// produced it so a stale collector cannot overwrite a newer session's state.

internal suspend fun CallController.mirrorPausedScreenShares(session: LiveKitSession) {
    // Suspends for as long as the flow keeps emitting; cancel the caller to stop.
    session.pausedScreenShares.collect(PausedScreenSharesCollector(this, session))
}
