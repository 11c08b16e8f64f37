/*
 * Keeps a stored queue of outgoing chat operations and sends them one at a time on a single worker
 * coroutine. start loads the stored list, then loops: it picks the first Queued entry and runs
 * attempt in a child job, whose handle is kept in active and activeId so cancel can interrupt it.
 * Every state change goes through persist under lock, which writes storage first and only then
 * publishes the list on operations. enqueue and retry wake the worker through signal. Delivered
 * operations are emitted on completions and, like cancellations, recorded in outcomes for
 * awaitAttempt.
 */
package app.elsalor.messenger.data.chat.outbox

import android.net.Uri
import app.elsalor.messenger.core.common.model.ChatMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext

/**
 * isCurrent gates every write and send. commitIfCurrent wraps each storage write and returns false
 * to reject it. deliver gets the operation plus a callback that stores intermediate states, and
 * returns the resulting message or null.
 */
class ChatOutbox(
    internal val storage: OutboxStorage,
    private val scope: CoroutineScope,
    private val isCurrent: suspend () -> Boolean,
    private val commitIfCurrent: suspend (() -> Unit) -> Boolean = { commit -> commit(); true },
    private val resolveDestination: (OutboxDestination) -> OutboxDestination = { it },
    private val deliver: suspend (OutboxOperation, suspend (OutboxOperation) -> Unit) -> ChatMessage?,
) {
    private val lock = Mutex()
    // With one buffer slot, tryEmit never suspends, and a wakeup sent while the worker is busy is
    // kept. Further wakeups may be dropped, since one is enough to rescan the list.
    internal val signal = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    private val _operations = MutableStateFlow<List<OutboxOperation>>(emptyList())
    val operations: StateFlow<List<OutboxOperation>> = _operations.asStateFlow()
    // With no collector, completions are lost. Once 32 are pending with a slow collector, emit in
    // attempt suspends.
    private val _completions = MutableSharedFlow<OutboxCompletion>(extraBufferCapacity = 32)
    val completions: SharedFlow<OutboxCompletion> = _completions.asSharedFlow()
    private val _storageError = MutableStateFlow(false)
    val storageError: StateFlow<Boolean> = _storageError.asStateFlow()
    private var started = false
    private var stopped = false
    private var worker: Job? = null
    internal var active: Job? = null
    internal var activeId: String? = null
    // Delivered ids map to true and cancelled ids to false. Failed attempts add no entry, so
    // awaitAttempt reports false for them.
    private val outcomes = mutableMapOf<String, Boolean>()
    // Volatile because enqueue polls it outside lock while the worker sets it.
    @Volatile private var loaded = false

    fun start() {
        if (started) return
        started = true
        worker = scope.launch {
            // Operations interrupted while sending are queued again.
            try {
                lock.withLock {
                    val stored = withContext(Dispatchers.IO) { storage.read() }
                    val recovered = stored.map { if (it.state == OutboxState.Sending) it.copy(state = OutboxState.Queued) else it }
                    persist(recovered)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // A failed initial load ends the worker for good, so enqueue's storage check then
                // throws.
                _storageError.value = true
                return@launch
            }
            while (isActive && !stopped) {
                val operation = lock.withLock { _operations.value.firstOrNull { it.state == OutboxState.Queued } }
                if (operation == null) {
                    // Waits at most 2 seconds for a wakeup and then rescans anyway.
                    withTimeoutOrNull(2_000) { signal.first() }
                    continue
                }
                // A session that is no longer current ends the loop, but queued entries stay in
                // storage.
                if (!isCurrent()) break
                supervisorScope {
                    // The job is lazy and starts only on join, so active and activeId are set
                    // before attempt runs. supervisorScope keeps a failing attempt from cancelling
                    // the worker.
                    val job = launch(start = CoroutineStart.LAZY) { attempt(operation) }
                    active = job
                    activeId = operation.id
                    job.join()
                    active = null
                    activeId = null
                }
            }
        }
    }

    // NonCancellable lets the import and the write finish together, even if the caller is
    // cancelled.
    suspend fun enqueue(operation: OutboxOperation, uri: Uri? = null): String = withContext(NonCancellable) {
        check(!stopped && isCurrent()) { "Session ended" }
        if (!started) start()
        // Polls every 5 ms until the initial load sets loaded. If the worker dies on a storage
        // error, the loop ends and the check below throws.
        while (started && worker?.isActive == true && !loaded) delay(5L)
        check(!_storageError.value) { "Outbox storage unavailable" }
        lock.withLock {
            check(!stopped && isCurrent()) { "Session ended" }
            // A duplicate id returns the existing id without importing the file again.
            _operations.value.firstOrNull { it.id == operation.id }?.let { return@withContext it.id }
            val metadata = uri?.let { withContext(Dispatchers.IO) { storage.importFile(operation.id, it) } }
            try {
                check(!stopped && isCurrent()) { "Session ended" }
                persist(_operations.value + operation.copy(fileName = metadata?.name ?: operation.fileName,
                    sizeBytes = metadata?.sizeBytes ?: operation.sizeBytes))
            } catch (error: Exception) {
                // Deletes the imported file when the write fails, then rethrows.
                storage.removeFile(operation.id); throw error
            }
            signal.tryEmit(Unit); operation.id
        }
    }

    private suspend fun persist(next: List<OutboxOperation>, outcome: Pair<String, Boolean>? = null) {
        // When commitIfCurrent returns false, check throws "Session ended" and neither outcomes
        // nor the published list change.
        check(withContext(Dispatchers.IO) { commitIfCurrent { storage.write(next) } }) { "Session ended" }
        outcome?.let { outcomes[it.first] = it.second }
        _operations.value = next; loaded = true
    }

    internal suspend fun attempt(initial: OutboxOperation) {
        try {
            val destination = resolveDestination(initial.destination)
            val operation = initial.copy(
                destination = destination,
                state = OutboxState.Sending,
                error = null,
                uploadProgress = if (initial.mediaUrl == null) 0f else 1f,
            )
            lock.withLock {
                // An entry removed before this point is dropped silently.
                if (_operations.value.none { it.id == initial.id }) return
                persist(_operations.value.map { if (it.id == initial.id) operation else it })
            }
            check(isCurrent()) { "Session ended" }
            // Stores intermediate states reported by the delivery.
            val message = deliver(operation) { completed -> lock.withLock {
                if (!isCurrent() || stopped) throw IllegalStateException("Session ended")
                // The operation was removed while it was being delivered.
                if (_operations.value.none { it.id == initial.id }) throw CancellationException()
                persist(_operations.value.map { if (it.id == initial.id) completed else it })
            } }
            ensureActiveSession()
            lock.withLock {
                if (_operations.value.none { it.id == initial.id }) return
                // Records a true outcome with the removal, then deletes the stored file.
                persist(_operations.value.filter { it.id != initial.id }, initial.id to true)
                storage.removeFile(initial.id)
            }
            _completions.emit(OutboxCompletion(initial, message))
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // After stop or a session change the failure is not written, so the entry stays
            // Sending in storage and is queued again on the next start.
            if (stopped || !isCurrent()) return
            lock.withLock {
                try {
                    persist(_operations.value.map {
                        if (it.id == initial.id) it.copy(state = OutboxState.Failed, error = "send_failed") else it
                    })
                } catch (_: Exception) {
                    // A failed write of the Failed state only raises storageError.
                    _storageError.value = true
                }
            }
        }
    }

    // Updates memory only, without persisting, and only for the running id while it is Sending.
    // For example, 1.3 becomes 1.0 and NaN is ignored.
    internal fun reportProgress(id: String, progress: Float) {
        if (stopped || activeId != id || !progress.isFinite()) return
        _operations.update { current -> current.map { operation ->
            if (operation.id == id && operation.state == OutboxState.Sending) {
                operation.copy(uploadProgress = progress.coerceIn(0f, 1f))
            } else {
                operation
            }
        } }
    }

    private suspend fun ensureActiveSession() {
        coroutineContext.ensureActive()
        check(!stopped) { "Session ended" }
        check(isCurrent()) { "Session ended" }
    }

    // Only Failed entries go back to Queued. The result is that of tryEmit, not whether any entry
    // matched.
    suspend fun retry(id: String): Boolean = lock.withLock {
        ensureActiveSession()
        persist(_operations.value.map {
            if (it.id == id && it.state == OutboxState.Failed) it.copy(state = OutboxState.Queued, error = null) else it
        })
        signal.tryEmit(Unit)
    }

    suspend fun cancel(id: String) {
        ensureActiveSession()
        // Waits for the running attempt to finish cancelling, so it cannot write after the
        // removal.
        if (activeId == id) active?.cancelAndJoin()
        lock.withLock { persist(_operations.value.filterNot { it.id == id }, id to false); storage.removeFile(id) }
    }

    // Resumes once the id is neither Queued nor Sending. An unknown id resumes at once and returns
    // false.
    suspend fun awaitAttempt(id: String): Boolean {
        operations.first { current ->
            current.none { it.id == id && (it.state == OutboxState.Queued || it.state == OutboxState.Sending) }
        }
        return outcomes[id] == true
    }

    fun stop() {
        // Set before cancelling, so checks in an attempt still running fail. Cancelling scope also
        // ends any other work launched on it.
        stopped = true
        worker?.cancel(); scope.cancel()
    }

}
