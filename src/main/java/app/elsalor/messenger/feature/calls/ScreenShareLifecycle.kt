/*
 * Runs one screen-share session through Idle, RequestingPermission, Starting and Sharing, and owns
 * the one resource created for it. requestPermission hands out a random id. Only that id can move
 * the session on or end it, so an id from an earlier request does nothing. start creates, captures
 * and publishes the resource under a mutex and rechecks the id after each step; any path that does
 * not reach Sharing stops the session and cleans the resource up. Each phase change goes to the
 * phase flow and then to changed, and after close no new request is accepted.
 */
package app.elsalor.messenger.feature.calls

import java.util.UUID

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class ScreenShareLifecycle<T : Any>(
    private val unpublish: (T) -> Unit,
    private val stopCapture: (T) -> Unit,
    private val dispose: (T) -> Unit,
    private val changed: () -> Unit = {},
    private val cleanupError: (Throwable) -> Unit = {},
) {
    private val _phase = MutableStateFlow(ScreenSharePhase.Idle)
    val phase: StateFlow<ScreenSharePhase> = _phase.asStateFlow()
    // Only ever set to true, on the first request that is accepted; stop and close leave it set.
    var hasManagedRequest: Boolean = false
        private set
    private var requestId: String? = null
    private var entry: Entry<T>? = null
    private var closed = false
    private val startMutex = Mutex()

    fun requestPermission(): String? {
        if (closed || _phase.value != ScreenSharePhase.Idle) return null
        hasManagedRequest = true
        return UUID.randomUUID().toString().also {
            requestId = it
            setPhase(ScreenSharePhase.RequestingPermission)
        }
    }

    fun awaitsPermission(id: String): Boolean =
        !closed &&
            requestId == id &&
            _phase.value == ScreenSharePhase.RequestingPermission

    fun cancelPermission(id: String) {
        if (awaitsPermission(id)) stop(id)
    }

    suspend fun start(
        id: String,
        create: () -> T,
        capture: (T) -> Unit,
        publish: suspend (T) -> Unit,
    ) {
        if (!awaitsPermission(id)) return
        // Starting is set before the mutex is taken, so a second start with the same id fails
        // awaitsPermission and returns at once.
        setPhase(ScreenSharePhase.Starting)
        // Early returns inside the lock still reach the final Starting check.
        try {
            startMutex.withLock {
                if (!isCurrent(id)) return
                var owned: Entry<T>? = null
                try {
                    owned = Entry(create())
                    entry = owned
                    capture(owned.resource)
                    // A stop or close during capture returns before publishing; the finally below
                    // then releases the resource.
                    if (!isCurrent(id)) return
                    publish(owned.resource)
                    if (isCurrent(id)) setPhase(ScreenSharePhase.Sharing)
                } finally {
                    // This is cleared before the cleanup check. If stop ran while publish was in
                    // flight, that cleanup skipped dispose; here stop(id) does nothing because
                    // requestId is already null, and cleanup(owned) now disposes the resource
                    // while stopCapture is not run again.
                    owned?.publishing = false
                    if (!isCurrent(id) || _phase.value != ScreenSharePhase.Sharing) {
                        stop(id)
                        owned?.let(::cleanup)
                    }
                }
            }
        } finally {
            // Catches a start cancelled while waiting on the mutex, so the phase does not stay at
            // Starting.
            if (isCurrent(id) && _phase.value == ScreenSharePhase.Starting) stop(id)
        }
    }

    fun stop(id: String? = requestId) {
        // A null id or a non-matching id is ignored, so an old id cannot end a newer session.
        if (id == null || requestId != id) return
        requestId = null
        val owned = entry
        // Cleared before setPhase, so changed() already sees currentResource() as null.
        entry = null
        setPhase(ScreenSharePhase.Idle)
        owned?.let(::cleanup)
    }

    fun currentResource(): T? = entry?.resource

    fun close() {
        closed = true
        stop()
    }

    private fun isCurrent(id: String): Boolean =
        !closed && requestId == id

    private fun setPhase(value: ScreenSharePhase) {
        _phase.value = value
        changed()
    }

    private fun cleanup(owned: Entry<T>) {
        // Each callback is wrapped, so one failure does not skip the rest. unpublish may run twice
        // for one entry; stopCapture and dispose run at most once.
        runCatching { unpublish(owned.resource) }.onFailure(cleanupError)
        if (!owned.stopped) {
            owned.stopped = true
            runCatching { stopCapture(owned.resource) }.onFailure(cleanupError)
        }
        if (!owned.publishing && !owned.disposed) {
            owned.disposed = true
            runCatching { dispose(owned.resource) }.onFailure(cleanupError)
        }
    }

    private class Entry<T : Any>(
        val resource: T,
    ) {
        var disposed = false
        var stopped = false
        var publishing = true
    }
}
