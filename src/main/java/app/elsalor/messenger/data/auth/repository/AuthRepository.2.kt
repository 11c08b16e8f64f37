package app.elsalor.messenger.data.auth.repository

import app.elsalor.messenger.data.auth.e2ee.E2eeKeyStore
import app.elsalor.messenger.data.auth.remote.AuthRemoteDataSource
import app.elsalor.messenger.data.auth.storage.SessionTokenStore
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong

class AuthRepository(
    private val remoteDataSource: AuthRemoteDataSource,
    private val sessionTokenStore: SessionTokenStore,
    private val e2eeKeyManager: E2eeKeyStore? = null,
) {
    /**
     * Counts session-ending events; register compares it to detect one.
     */
    private val lifecycle = AtomicLong()

    suspend fun login(username: String, password: String): AuthActionResult =
        authenticate { remoteDataSource.login(username, password) }

    suspend fun loginWithGoogle(idToken: String, username: String? = null): AuthActionResult =
        authenticate(allowUsernameRequired = true) {
            remoteDataSource.loginWithGoogle(idToken, username)
        }

    suspend fun register(username: String, displayName: String, password: String, email: String): AuthActionResult {
        val submissionLifecycle = lifecycle.get()
        val e2eePayload = prepareRegistrationE2eePayload(password)
        // A logout, expiry or clear that ran while the key payload was being prepared bumps the
        // counter, so registration stops instead of submitting for a session the user already
        // ended.
        if (lifecycle.get() != submissionLifecycle) throw CancellationException("Registration cancelled")

        return authenticate {
            remoteDataSource.register(
                username = username,
                displayName = displayName,
                password = password,
                email = email,
                publicKey = e2eePayload?.publicKeyJwk,
                encryptedPrivateKey = e2eePayload?.encryptedPrivateKey,
                e2eeKeySalt = e2eePayload?.keySalt,
            )
        }
    }

    suspend fun restoreSession(requireE2eeUnlock: Boolean = false): RestoreSessionResult {
        val token = sessionTokenStore.readToken() ?: return RestoreSessionResult.NoSession
        return loadSession(token)
    }

    suspend fun logout(expectedToken: String? = null, onQueued: () -> Unit = {}) {
        // Bump the counter before anything else so an in-flight registration sees the change even
        // if the steps below throw.
        lifecycle.incrementAndGet()
        val token = expectedToken ?: sessionTokenStore.readToken()
        if (token != null) {
            try {
                sessionTokenStore.addPendingRevocation(token)
                onQueued()
            } finally {
                // Clear the local token even if queuing the revocation failed, but surface the failure.
                sessionTokenStore.clearTokenIfMatches(token)
            }
        }
        // Runs even when no token was found, so revocations queued earlier are still retried.
        retryPendingRevocations()
    }

    suspend fun expireSession(token: String) {
        // Only the currently stored token is expired, so a stale token cannot end a newer session
        // or cancel its registration.
        if (sessionTokenStore.readToken() != token) return
        lifecycle.incrementAndGet()
        sessionTokenStore.clearTokenIfMatches(token)
    }

    suspend fun clearStoredSession() {
        lifecycle.incrementAndGet()
        sessionTokenStore.clearToken()
    }

    /**
     * True if this device possesses its E2EE private key locally.
     */
    fun hasLocalE2eePrivateKey(): Boolean {
        // No key store, or one that is unavailable, counts as having no key.
        val keyManager = e2eeKeyManager ?: return false
        if (!keyManager.isAvailable()) return false
        return keyManager.getPrivateKey() != null
    }

}
