/*
 * Registered with ConnectivityManager, it asks the realtime client to connect each time a network
 * becomes available; a null client makes it a no-op.
 */
package app.elsalor.messenger.app.ui

import android.net.ConnectivityManager
import android.net.Network
import app.elsalor.messenger.data.realtime.RealtimeClient

/** Reconnect realtime when a network becomes available. */
internal class NetworkAvailableCallback(
    private val realtimeClient: RealtimeClient?,
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        realtimeClient?.connect()
    }
}
