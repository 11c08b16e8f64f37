/*
 * Applies per-track volume on a background coroutine and keeps only the newest gain for each
 * track. setVolume and retainTracks update the desired map under the lock and then wake the loop.
 * The loop applies each entry whose desired gain differs from the last applied gain. Tracks are
 * matched by identity, not by equals. After close, every call is ignored.
 */
package app.elsalor.messenger.feature.calls

import java.util.IdentityHashMap
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel

/**
 * Coalesces volume changes to one outstanding value per track.
 * Only the newest desired value for each track is applied.
 */
internal class RemoteTrackVolumeWorker<T : Any>(
    scope: CoroutineScope,
    dispatcher: CoroutineDispatcher,
    private val apply: (T, Double) -> Unit,
    private val failed: (Exception) -> Unit = {},
) {
    private val lock = Any()
    private val desired = IdentityHashMap<T, Double>()
    private val applied = IdentityHashMap<T, Double>()
    // Conflated, so many updates made before the loop runs cause only one pass.
    private val wake = Channel<Unit>(Channel.CONFLATED)
    private var closed = false
    private val job: Job = scope.launch(dispatcher) {
        for (signal in wake) {
            val batch = synchronized(lock) {
                // The snapshot is taken under the lock so that apply runs without holding it.
                desired.entries.filter { applied[it.key] != it.value }.map { it.key to it.value }
            }
            for ((track, value) in batch) {
                ensureActive()
                // Skips a value that was replaced or removed after the snapshot; the newer value's
                // wake starts another pass.
                val current = synchronized(lock) { !closed && desired[track] == value }
                if (!current) continue
                try {
                    apply(track, value)
                    synchronized(lock) {
                        if (!closed && desired.containsKey(track)) applied[track] = value
                    }
                } catch (exception: Exception) {
                    // A failed apply is not recorded as applied, so the next pass retries it; a
                    // cancelled job throws here instead of reporting the failure.
                    ensureActive()
                    failed(exception)
                }
            }
        }
    }

    fun setVolume(track: T, gain: Double) {
        synchronized(lock) {
            if (closed) return
            desired[track] = gain
        }
        wake.trySend(Unit)
    }

    fun retainTracks(current: Collection<T>) {
        synchronized(lock) {
            if (closed) return
            desired.keys.removeAll { key -> current.none { it === key } }
            applied.keys.removeAll { key -> current.none { it === key } }
        }
        wake.trySend(Unit)
    }

    fun close() {
        synchronized(lock) {
            closed = true
            desired.clear()
            applied.clear()
        }
        wake.close()
        job.cancel()
    }
}
