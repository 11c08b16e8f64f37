/*
 * Immutable value grouping three string settings for the session's realtime socket connection.
 */
package app.elsalor.messenger.data.auth.model

data class SessionRealtimeConfig(
    val socketAuth: String,
    val legacyRegisterEvent: String,
    val pendingCallEvent: String
)
