/*
 * Caches three account resources (policy, contacts and blocked people) fetched from the remote
 * source, and exposes each as a StateFlow. Every refresh or mutation runs under its slot's mutex,
 * marks the slot loading, runs the remote call, and publishes the result only if the slot's
 * generation is unchanged and the session is still current. Invalidating or closing bumps the
 * generation, so results still in flight are dropped. A changed session closes the repository and
 * throws CancellationException to the caller.
 */
package app.elsalor.messenger.data.auth.account

import app.elsalor.messenger.core.common.model.AccountPerson
import app.elsalor.messenger.core.common.model.AccountPolicy
import app.elsalor.messenger.core.common.model.AccountPolicyChange

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AccountRepository(
    private val remote: AccountRemoteDataSource,
    private val isSessionCurrent: suspend () -> Boolean,
) {
    /**
     * Guards closed and every slot's generation and state across all three slots, and is held only
     * briefly, never across a suspending call.
     */
    private val lock = Any()
    private val policySlot = Slot<AccountPolicy>()
    private val contactsSlot = Slot<List<AccountPerson>>()
    private val blockedSlot = Slot<List<AccountPerson>>()
    private var closed = false

    val policy: StateFlow<AccountResource<AccountPolicy>> = policySlot.state.asStateFlow()
    val contacts: StateFlow<AccountResource<List<AccountPerson>>> = contactsSlot.state.asStateFlow()
    val blocked: StateFlow<AccountResource<List<AccountPerson>>> = blockedSlot.state.asStateFlow()

    suspend fun refreshPolicy(): Boolean = policySlot.mutex.withLock { load(policySlot) { remote.getPolicy() } }
    suspend fun refreshContacts(): Boolean = contactsSlot.mutex.withLock { load(contactsSlot) { remote.getContacts() } }
    suspend fun refreshBlocked(): Boolean = blockedSlot.mutex.withLock { load(blockedSlot) { remote.getBlocked() } }

    suspend fun updatePolicy(change: AccountPolicyChange): Boolean = policySlot.mutex.withLock { load(policySlot) { remote.updatePolicy(change) } }

    /**
     * Mutations reload the full list after the remote change, so the slot shows the server's state
     * rather than a local edit.
     */
    suspend fun addContact(id: String): Boolean = contactsSlot.mutex.withLock { load(contactsSlot) { remote.addContact(id); remote.getContacts() } }
    suspend fun removeContact(id: String): Boolean = contactsSlot.mutex.withLock { load(contactsSlot) { remote.removeContact(id); remote.getContacts() } }
    suspend fun unblock(id: String): Boolean = blockedSlot.mutex.withLock { load(blockedSlot) { remote.unblock(id); remote.getBlocked() } }
    /**
     * Checks the session both before and after the search, and the result is not stored in any
     * slot.
     */
    suspend fun searchPeople(query: String): List<AccountPerson> = requireCurrent().let { remote.searchPeople(query).also { requireCurrent() } }

    fun invalidatePolicy() = invalidate(policySlot)
    fun invalidateContacts() = invalidate(contactsSlot)
    fun invalidateBlocked() = invalidate(blockedSlot)

    /**
     * Keeps the cached value but drops any in-flight load: a load holding generation 3 sees 4
     * after this and returns false.
     */
    private fun <T> invalidate(slot: Slot<T>) = synchronized(lock) { slot.generation += 1; slot.state.value = slot.state.value.copy(loading = false) }

    /**
     * Once closed, every later load or search throws, since closed is never reset, and all slots
     * go back to an empty resource.
     */
    fun close() {
        synchronized(lock) {
            closed = true
            clear(policySlot); clear(contactsSlot); clear(blockedSlot)
        }
    }

    private fun <T> clear(slot: Slot<T>) { slot.generation += 1; slot.state.value = AccountResource<T>() }

    /**
     * Closes the repository as a side effect when the session has changed, so one stale call
     * clears every slot.
     */
    private suspend fun requireCurrent() {
        val stillActive = synchronized(lock) { !closed }
        if (!stillActive || !isSessionCurrent()) {
            close()
            throw CancellationException("Account session changed")
        }
    }

    private suspend fun <T> load(slot: Slot<T>, fetch: suspend () -> T): Boolean {
        requireCurrent()
        val generation = synchronized(lock) {
            if (closed) throw CancellationException("Account session changed")
            slot.generation += 1
            slot.state.value = slot.state.value.copy(loading = true, error = false)
            slot.generation
        }
        // Results are applied only if no newer load, invalidate or close happened meanwhile.
        try {
            val value = fetch()
            requireCurrent()
            return synchronized(lock) {
                if (!closed && slot.generation == generation) { slot.state.value = AccountResource(value); true }
                else false
            }
        } catch (cancelled: CancellationException) {
            // Cancellation clears loading without flagging an error, then propagates.
            synchronized(lock) { if (!closed && slot.generation == generation) slot.state.value = slot.state.value.copy(loading = false) }
            throw cancelled
        } catch (_: Exception) {
            // A failure after a session change surfaces as cancellation rather than as an error
            // flag.
            requireCurrent()
            synchronized(lock) { if (!closed && slot.generation == generation) slot.state.value = slot.state.value.copy(loading = false, error = true) }
            return false
        }
    }

    private class Slot<T> {
        val state = MutableStateFlow(AccountResource<T>())
        val mutex = Mutex()
        var generation = 0L
    }
}
