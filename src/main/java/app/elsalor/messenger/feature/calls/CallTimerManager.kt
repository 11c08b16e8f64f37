/*
 * Runs three separate one-shot coroutine timers on the given scope: the call timeout, the
 * connection timeout and the ICE disconnect grace. Each timer holds at most one pending job.
 * Starting a timer cancels its earlier job first, and cancelAll clears every timer.
 */
package app.elsalor.messenger.feature.calls

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class CallTimerManager(private val scope: CoroutineScope) {
    private var callTimeoutJob: Job? = null
    private var connectionTimeoutJob: Job? = null
    private var iceDisconnectGraceJob: Job? = null

    fun startCallTimeout(delayMs: Long, onTimeout: () -> Unit) {
        // Cancelling first makes a restart replace the pending timer, so only the newest start can
        // fire onTimeout.
        cancelCallTimeout()
        callTimeoutJob = scope.launch {
            delay(delayMs)
            onTimeout()
        }
    }

    fun cancelCallTimeout() {
        // Cancelling during the delay stops the callback from running.
        callTimeoutJob?.cancel()
        callTimeoutJob = null
    }

    fun scheduleConnectionTimeout(callId: String, delayMs: Long, onTimeout: (String) -> Unit) {
        cancelConnectionTimeout()
        // The callId is kept from scheduling time and passed back to the callback when the timer
        // expires.
        connectionTimeoutJob = scope.launch {
            delay(delayMs)
            onTimeout(callId)
        }
    }

    fun cancelConnectionTimeout() {
        connectionTimeoutJob?.cancel()
        connectionTimeoutJob = null
    }

    fun scheduleIceDisconnectGrace(callId: String, delayMs: Long, onGraceExpired: (String) -> Unit) {
        cancelIceDisconnectGrace()
        iceDisconnectGraceJob = scope.launch {
            delay(delayMs)
            onGraceExpired(callId)
        }
    }

    fun cancelIceDisconnectGrace() {
        iceDisconnectGraceJob?.cancel()
        iceDisconnectGraceJob = null
    }

    fun cancelAll() {
        cancelCallTimeout()
        cancelConnectionTimeout()
        cancelIceDisconnectGrace()
    }
}
