package app.elsalor.messenger.feature.calls

import android.telecom.Connection
import android.telecom.DisconnectCause

/**
 * Self-managed Telecom connection for one call. A hang-up or reject from the system (car kit,
 * watch, call UI) runs the hang-up callback so the app ends the call too.
 */
class ElsalorConnection : Connection() {
    @Volatile
    private var hangUpCallback: (() -> Unit)? = null

    fun setHangUpCallback(callback: (() -> Unit)?) {
        hangUpCallback = callback
    }

    override fun onDisconnect() {
        endFromSystem(DisconnectCause(DisconnectCause.LOCAL))
    }

    override fun onReject() {
        endFromSystem(DisconnectCause(DisconnectCause.REJECTED))
    }

    override fun onAbort() {
        endFromSystem(DisconnectCause(DisconnectCause.CANCELED))
    }

    override fun onAnswer() {
        setActive()
    }

    private fun endFromSystem(cause: DisconnectCause) {
        setDisconnected(cause)
        destroy()
        hangUpCallback?.invoke()
    }
}
