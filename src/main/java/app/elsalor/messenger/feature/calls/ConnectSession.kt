package app.elsalor.messenger.feature.calls

/**
 * Joins the session with the URL and token from the fetched credentials.
 */
private suspend fun connectSession(session: LiveKitSession, credentials: LiveKitCredentials) {
    session.connect(credentials.url, credentials.token)
}
