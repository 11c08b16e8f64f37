package app.elsalor.messenger.feature.calls

// Internal mirror helpers for CallController: each one re-emits a session
// flow into the matching Compose state, scoped to the session that
// produced it so a stale collector cannot overwrite a newer session's state.

internal suspend fun CallController.mirrorMediaState(session: LiveKitSession) {
    // Suspends until the media flow completes or the caller is cancelled.
    session.mediaState.collect(MediaStateCollector(this, session))
}
