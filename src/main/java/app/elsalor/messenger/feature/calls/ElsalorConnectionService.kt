/*
 * Android Telecom asks this service for connections to self-managed VoIP calls. Incoming and
 * outgoing requests both go through one builder, which sets the call flags and hold and mute
 * capabilities, copies the request extras and attaches the hang-up callback. Each new connection
 * replaces the one in the companion field, so other code only sees the latest. Set the callback
 * before Telecom asks for a connection.
 */
package app.elsalor.messenger.feature.calls

import android.os.Bundle
import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.PhoneAccountHandle
import android.util.Log

/**
 * Self-managed Telecom connection service. The most recently built connection
 * is kept in [currentConnection].
 */
class ElsalorConnectionService : ConnectionService() {

    override fun onCreateOutgoingConnection(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest?
    ): Connection = buildConnection(request?.extras)

    override fun onCreateIncomingConnection(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest?
    ): Connection {
        // Incoming connections are marked as ringing before they are returned to Telecom.
        return buildConnection(request?.extras).also { it.setRinging() }
    }

    override fun onCreateOutgoingConnectionFailed(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest?
    ) { Log.w("TelecomCallManager", "Outgoing connection creation failed") }

    private fun buildConnection(extras: Bundle?): ElsalorConnection {
        val conn = ElsalorConnection()
        conn.connectionProperties = Connection.PROPERTY_SELF_MANAGED
        conn.connectionCapabilities =
            Connection.CAPABILITY_HOLD or Connection.CAPABILITY_MUTE or Connection.CAPABILITY_SUPPORT_HOLD
        conn.audioModeIsVoip = true
        // A request with no extras gets an empty Bundle instead of null.
        conn.setExtras(extras ?: Bundle())
        // This passes the callback's current value, so assigning a new one later does not reach
        // connections that were already built.
        conn.setHangUpCallback(onSystemHangUp)
        currentConnection = conn
        return conn
    }

    companion object {
        @Volatile var currentConnection: ElsalorConnection? = null

        /** Hang-up callback handed to each connection when it is built. */
        @Volatile var onSystemHangUp: (() -> Unit)? = null
    }
}
