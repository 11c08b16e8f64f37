package app.elsalor.messenger.data.auth.storage

/**
 * Persists the opaque raw session token.
 */
interface SessionTokenStore {
    /**
     * Reads the currently persisted raw token, if any.
     */
    suspend fun readToken(): String?

    /**
     * Persists a raw session token.
     */
    suspend fun writeToken(token: String)

    /**
     * Removes the current session token from the store.
     */
    suspend fun clearToken()

    /**
     * Persists the provided token only if [predicate] still returns `true`.
     *
     * The default implementation checks [predicate] and then writes; it holds no lock between the two.
     */
    suspend fun writeTokenIf(
        token: String,
        predicate: () -> Boolean,
    ): Boolean {
        // [predicate] runs once, before the write; false leaves the stored token untouched.
        if (!predicate()) return false
        writeToken(token)
        return true
    }

    /** Clears [token] only if it is still current. */
    suspend fun clearTokenIfMatches(token: String) {
        // Exact string match; a null stored token never matches, so nothing is cleared.
        if (readToken() == token) {
            clearToken()
        }
    }

    /**
     * Runs [action] only while [token] is still the current session token.
     */
    suspend fun runIfCurrent(
        token: String,
        action: () -> Unit,
    ): Boolean {
        // With no stored token, readToken returns null, so [action] is skipped and false returned.
        if (readToken() != token) return false
        // [action] is not a suspend lambda, so it cannot call back into this store.
        action()
        return true
    }

    /** Tokens whose server sessions are still pending revocation. The default returns an empty list. */
    suspend fun pendingRevocations(): List<String> = emptyList()

    /** Adds a pending-revocation token. The default is a no-op. */
    suspend fun addPendingRevocation(token: String) = Unit

    /** Removes [token] from the pending revocations. The default is a no-op. */
    suspend fun removePendingRevocation(token: String) = Unit
}
