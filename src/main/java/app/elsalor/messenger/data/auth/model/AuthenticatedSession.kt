/*
 * Groups a session token with its user, chats, e2ee state and realtime settings into one data
 * value.
 */
package app.elsalor.messenger.data.auth.model

data class AuthenticatedSession(
    val token: String,
    val contractsVersion: String,
    val serverTimeIso: String,
    val user: SessionUser,
    val chats: List<SessionChat>,
    val e2ee: SessionE2eeState,
    val realtime: SessionRealtimeConfig
)
