package app.elsalor.messenger.feature.calls

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Bounds a transient peer disconnect: [expired] runs only if the peer stays disconnected for the whole grace window. */
internal class CallPeerReconnectGrace(
    private val scope: CoroutineScope,
    private val expired: () -> Unit
) {
    private var job: Job? = null

    /** Begins one fixed grace window; repeated room disconnects must not extend it indefinitely. */
    fun disconnected() {
        if (job?.isActive == true) return
        job = scope.launch {
            delay(20_000L)
            expired()
        }
    }

    fun connected() {
        // Cancelling inside the window means expired never runs; a later disconnect starts a fresh
        // 20-second window.
        job?.cancel()
        job = null
    }

    fun close() = connected()
}
