package app.elsalor.messenger.feature.calls

/** Access token and server URL for joining one LiveKit room, from POST /livekit/token. */
data class LiveKitCredentials(
    val token: String,
    val url: String,
)
