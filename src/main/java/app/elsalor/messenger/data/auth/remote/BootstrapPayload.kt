/*
 * Groups the data of one session bootstrap: the user, their chats, end-to-end encryption state and
 * realtime settings, plus a contract version and server time as strings.
 */
package app.elsalor.messenger.data.auth.remote

import app.elsalor.messenger.data.auth.model.SessionChat
import app.elsalor.messenger.data.auth.model.SessionE2eeState
import app.elsalor.messenger.data.auth.model.SessionRealtimeConfig
import app.elsalor.messenger.data.auth.model.SessionUser

data class BootstrapPayload(
    val contractsVersion: String,
    val serverTimeIso: String,
    val user: SessionUser,
    val chats: List<SessionChat>,
    val e2ee: SessionE2eeState,
    val realtime: SessionRealtimeConfig
)
