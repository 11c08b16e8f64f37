/*
 * Keeps two observable account views backed by a remote source: the list of login sessions and a
 * paged list of account files. It also forwards deletion and archive calls. Calls to
 * requireCurrent around remote requests make work for a closed repository, or an account that is
 * no longer current, end with a CancellationException instead of writing state. Session operations
 * run one at a time under the mutex and reload the list after each mutation. Each file request
 * carries a generation number, and close and refreshFiles bump it so older results are dropped.
 */
package app.elsalor.messenger.data.auth.account

import app.elsalor.messenger.core.common.model.AccountDeletion
import app.elsalor.messenger.core.common.model.AccountFileType
import app.elsalor.messenger.core.common.model.AccountFilesState
import app.elsalor.messenger.core.common.model.AccountSession
import app.elsalor.messenger.core.common.model.DeletionCredential
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AccountManagementRepository(
    private val remote: AccountManagementRemote,
    private val isCurrent: suspend () -> Boolean,
) {
    private val sessionLock = Mutex()
    private val _sessions = MutableStateFlow<AccountResource<List<AccountSession>>>(AccountResource())
    val sessions: StateFlow<AccountResource<List<AccountSession>>> = _sessions.asStateFlow()
    private val _files = MutableStateFlow(AccountFilesState())
    val files: StateFlow<AccountFilesState> = _files.asStateFlow()

    // Bumped on every new file listing so that results of stale requests are dropped.
    private var filesGeneration = 0L
    /**
     * Set only by close; from then on every requireCurrent call throws.
     */
    private var closed = false

    fun close() {
        closed = true
        // Bumping the generation makes any file page still in flight discard its result.
        filesGeneration += 1L
        _sessions.value = AccountResource()
        _files.value = AccountFilesState()
    }

    suspend fun refreshSessions(): Boolean = sessionLock.withLock {
        loadSessions {}
    }

    suspend fun revokeSession(id: String): Boolean = sessionLock.withLock {
        // Only a session in the loaded list that is not the current one can be revoked. When
        // nothing is loaded, the null result is not true, so this returns false without a remote
        // call.
        if (_sessions.value.value?.any { it.id == id && !it.current } != true) return@withLock false
        loadSessions { remote.revokeSession(id) }
    }

    suspend fun revokeOthers(): Boolean = sessionLock.withLock {
        loadSessions { remote.revokeOtherSessions() }
    }

    /**
     * Runs the mutation, then reloads the list and returns true. On failure it keeps the old list,
     * sets error and returns false.
     */
    private suspend fun loadSessions(mutation: suspend () -> Unit): Boolean {
        requireCurrent()
        _sessions.value = _sessions.value.copy(loading = true, error = false)
        return try {
            mutation()
            requireCurrent()
            val result = remote.sessions()
            requireCurrent()
            _sessions.value = AccountResource(result)
            true
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // If the account changed meanwhile, this throws and the error state is never written.
            requireCurrent()
            _sessions.value = _sessions.value.copy(loading = false, error = true)
            false
        }
    }

    suspend fun deletion(): AccountDeletion = requireCurrent().let {
        remote.deletion().also { requireCurrent() }
    }

    suspend fun deleteAccount(credential: DeletionCredential, transfers: Map<String, String>) {
        requireCurrent()
        remote.deleteAccount(credential, transfers)
    }

    suspend fun archive(chatId: String, archived: Boolean) {
        requireCurrent()
        remote.archive(chatId, archived)
        requireCurrent()
    }

    // A null type keeps the type currently listed.
    suspend fun refreshFiles(type: AccountFileType? = null) {
        val type = type ?: _files.value.type
        // For example, generation 4 becomes 5; if another refresh raises it to 6 during
        // requireCurrent, this call returns without touching state.
        val generation = ++filesGeneration
        requireCurrent()
        if (generation != filesGeneration) return
        _files.value = AccountFilesState(type = type, loading = true)
        fetchFiles(generation, type, null)
    }

    suspend fun loadMoreFiles() {
        val generation = filesGeneration
        requireCurrent()
        if (generation != filesGeneration) return
        val state = _files.value
        if (state.loading || !state.hasMore) return
        // With no loaded items there is no cursor, so nothing is fetched.
        val before = state.items.lastOrNull()?.id ?: return
        _files.value = state.copy(loading = true, error = false)
        val requestGeneration = filesGeneration
        fetchFiles(requestGeneration, state.type, before)
    }

    private suspend fun fetchFiles(generation: Long, type: AccountFileType, before: String?) {
        val error = try {
            val page = remote.files(type, before)
            requireCurrent()
            if (generation != filesGeneration) return
            // A first page replaces the list, while a later page is appended and duplicate ids are
            // dropped.
            val current = if (before == null) emptyList() else _files.value.items
            val items = (current + page.items).distinctBy { it.id }
            // If 20 items are loaded and the page repeats those 20 ids with hasMore set, the size
            // stays 20 and this throws. The error is then handled like any failed request.
            check(!page.hasMore || items.size > current.size) { "Non-advancing file cursor" }
            _files.value = AccountFilesState(type, items, page.hasMore)
            return
        } catch (error: CancellationException) {
            // Clears loading only while this request's listing is still the live one.
            if (!closed && generation == filesGeneration) {
                _files.value = _files.value.copy(loading = false)
            }
            throw error
        } catch (caught: Exception) {
            caught
        }
        requireCurrent()
        if (generation != filesGeneration) return
        // A rejected cursor restarts the listing from the first page.
        if (before != null && (error as? AccountRequestException)?.statusCode == 400) {
            refreshFiles(type)
        } else {
            _files.value = _files.value.copy(loading = false, error = true)
        }
    }

    /**
     * Cancellation here lets callers' catch blocks rethrow rather than record an error.
     */
    private suspend fun requireCurrent() {
        if (closed || !isCurrent()) throw CancellationException("Account session changed")
    }

}
