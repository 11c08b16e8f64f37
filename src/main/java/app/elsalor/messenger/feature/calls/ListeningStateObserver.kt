package app.elsalor.messenger.feature.calls

private suspend fun GroupCallController.observeListeningState(session: LiveKitSession) {
    // Values from a session that has since been replaced are discarded.
    session.listeningState.collect { listeningState ->
        if (liveKitSession == session) {
            _listeningState.value = listeningState
        }
    }
}
