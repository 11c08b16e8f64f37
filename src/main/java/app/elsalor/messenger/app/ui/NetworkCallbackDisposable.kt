/*
 * Unregisters the given network callback from the connectivity manager when Compose disposes the
 * effect, so it stops receiving network updates.
 */
package app.elsalor.messenger.app.ui

import android.net.ConnectivityManager
import androidx.compose.runtime.DisposableEffectResult

class NetworkCallbackDisposable(
    private val connectivityManager: ConnectivityManager,
    private val callback: ConnectivityManager.NetworkCallback,
) : DisposableEffectResult {
    override fun dispose() {
        connectivityManager.unregisterNetworkCallback(callback)
    }
}
