package app.elsalor.messenger.feature.calls

private suspend fun GroupCallController.observeCallMediaState(session: LiveKitSession) {
    // Updates from a replaced session return early, so nothing is published or applied.
    session.mediaState.collect { state ->
        if (liveKitSession != session) return@collect
        _mediaState.value = state
        applyMediaState(state)
    }
}
