package app.elsalor.messenger.data.realtime

/**
 * Factory function para crear RealtimeClient desde el composition root.
 *
 * Retorna null si el token es demo (no realtime).
 */
fun createRealtimeClient(
    socketBaseUrl: String,
    token: String,
    userId: String,
): RealtimeClient? {
    // A demo token means no realtime client at all, so callers must handle null.
    if (token == "demo-local-token") return null
    return RealtimeClient(
        baseUrl = socketBaseUrl,
        token = token,
        userId = userId,
    )
}
