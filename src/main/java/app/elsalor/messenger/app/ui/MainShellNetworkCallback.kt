/*
 * Reconnects the realtime client each time the system reports that a network became available. A
 * null client makes this a no-op.
 */
package app.elsalor.messenger.app.ui

import android.net.ConnectivityManager
import android.net.Network

import app.elsalor.messenger.data.realtime.RealtimeClient

internal class MainShellNetworkCallback(
    private val realtimeClient: RealtimeClient?,
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        realtimeClient?.connect()
    }
}
