package app.elsalor.messenger.feature.calls

private suspend fun GroupCallController.observeScreenSharePhase(session: LiveKitSession) {
    // Phases from a replaced session are ignored and never published.
    session.screenSharePhase.collect { phase ->
        if (liveKitSession == session) {
            _screenSharePhase.value = phase
        }
    }
}
