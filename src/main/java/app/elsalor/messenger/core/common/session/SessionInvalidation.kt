package app.elsalor.messenger.core.common.session

import java.util.concurrent.CopyOnWriteArraySet

/**
 * Broadcasts invalidated session tokens to registered listeners. Deletion listeners are
 * notified only when a token is reported as deleted; blank or null tokens are ignored.
 */
object SessionInvalidation {
    /**
     * Copy-on-write sets let a listener add or remove itself while a report is being delivered.
     * Registering the same lambda twice still notifies it once.
     */
    private val listeners = CopyOnWriteArraySet<(String?) -> Unit>()
    private val deletionListeners = CopyOnWriteArraySet<(String) -> Unit>()

    fun observe(listener: (String?) -> Unit) { listeners.add(listener) }
    fun remove(listener: (String?) -> Unit) { listeners.remove(listener) }

    fun observeDeletion(listener: (String) -> Unit) { deletionListeners.add(listener) }
    fun removeDeletion(listener: (String) -> Unit) { deletionListeners.remove(listener) }

    /**
     * A deleted token reaches deletion listeners first, then the general listeners too. Null or
     * blank tokens reach no one.
     */
    fun report(token: String?, deleted: Boolean = false) {
        if (deleted && !token.isNullOrBlank()) {
            deletionListeners.forEach { it(token) }
        }
        if (!token.isNullOrBlank()) listeners.forEach { it(token) }
    }
}
