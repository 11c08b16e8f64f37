package app.elsalor.messenger.feature.calls

// Copies the session's diagnostics into the controller for as long as the session stays active.
internal suspend fun CallController.mirrorDiagnostics(session: LiveKitSession): Nothing =
    session.diagnostics.collect(DiagnosticsMirrorCollector(this, session))
