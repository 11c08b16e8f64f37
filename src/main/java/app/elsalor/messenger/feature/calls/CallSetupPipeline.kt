/*
 * Runs call setup as a fixed chain of injected steps: initiate, fetch credentials, create, attach
 * and connect a session, publish audio and optional video, then ready. Between steps it stops with
 * a CancellationException once the coroutine or isCurrent says this setup is stale.
 */
package app.elsalor.messenger.feature.calls

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun <Session> runCallSetup(
    isCurrent: () -> Boolean,
    initiate: suspend () -> Unit = {},
    fetchCredentials: suspend () -> LiveKitCredentials,
    createSession: () -> Session,
    attachSession: (Session) -> Unit,
    connect: suspend (Session, LiveKitCredentials) -> Unit,
    publishMicrophone: suspend (Session) -> Unit,
    publishCamera: (suspend (Session) -> Unit)? = null,
    ready: (Session) -> Unit,
    disconnect: (Session) -> Unit,
) {
    // Checks isCurrent as well, so a superseded setup stops even while its coroutine stays active.
    suspend fun ensureCurrent() {
        coroutineContext.ensureActive()
        if (!isCurrent()) throw CancellationException("Call setup superseded")
    }

    ensureCurrent()
    initiate()
    ensureCurrent()

    val credentials = fetchCredentials()
    ensureCurrent()

    val created = createSession()
    // Set only after ready returns, so a throw from ready still disconnects.
    var handedOff = false
    try {
        ensureCurrent()
        attachSession(created)
        connect(created, credentials)
        ensureCurrent()
        publishMicrophone(created)
        ensureCurrent()
        publishCamera?.invoke(created)
        ensureCurrent()
        ready(created)
        handedOff = true
    } catch (error: Throwable) {
        // Any failure before the session is handed off tears it down.
        if (!handedOff) disconnect(created)
        // Rethrown so callers still see the failure or cancellation.
        throw error
    }
}
