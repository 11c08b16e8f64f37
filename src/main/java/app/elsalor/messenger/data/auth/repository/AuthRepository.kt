/*
 * Coordinates sign-in, session restore, logout and end-to-end-encryption key handling on top of a
 * remote auth source, a token store and an optional E2EE key store. Every login, registration and
 * session-ending call bumps a shared generation counter. Longer operations capture the token and
 * generation first and recheck them through requireCurrent or runIfCurrent before they write key
 * or owner state, so a logout in between cancels them with CancellationException. Login and
 * registration go through authenticate, which writes the token conditionally and then loads the
 * session by bootstrap, decrypting direct-chat previews when the local key belongs to the user.
 * Backup methods decrypt a server-held private key, check it against the user's published public
 * key and import it as owned by that user ID. Failures are mapped to sealed result types or Result
 * carrying Russian user-facing messages.
 */
package app.elsalor.messenger.data.auth.repository

import app.elsalor.messenger.data.auth.e2ee.E2eeCryptoBox
import app.elsalor.messenger.data.auth.e2ee.E2eeKeyBackupCrypto
import app.elsalor.messenger.data.auth.e2ee.E2eeKeyStore
import app.elsalor.messenger.data.auth.model.AuthenticatedSession
import app.elsalor.messenger.data.auth.model.SessionChat
import app.elsalor.messenger.data.auth.model.SessionUser
import app.elsalor.messenger.data.auth.remote.AuthRemoteDataSource
import app.elsalor.messenger.data.auth.remote.AuthTokenPayload
import app.elsalor.messenger.data.auth.remote.BootstrapPayload
import app.elsalor.messenger.data.auth.remote.E2eeBackupPayload
import app.elsalor.messenger.data.auth.remote.RemoteAuthException
import app.elsalor.messenger.data.auth.storage.SessionTokenStore
import java.io.IOException
import java.math.BigInteger
import java.net.HttpURLConnection
import java.security.interfaces.ECPublicKey
import java.util.Base64
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The optional function parameters supply public-key upload and lookup, a remote bound to a given
 * token, and a hook run before each revocation; with keyManager null the E2EE paths fall back to
 * no key, no registration payload or an unavailable failure.
 */
class AuthRepository(
    remote: AuthRemoteDataSource,
    private val sessionTokenStore: SessionTokenStore,
    keyManager: E2eeKeyStore? = null,
    uploadPublicKey: (suspend (publicKey: String, token: String) -> Unit)? = null,
    lookupPublicKey: (suspend (userId: String, token: String) -> ECPublicKey?)? = null,
    bindingTokenSnapshot: String? = null,
    createRevocationRemote: ((String) -> AuthRemoteDataSource?)? = null,
    private val beforeRevoke: suspend (String) -> Unit = {},
    private val e2eeBackupCrypto: E2eeKeyBackupCrypto = E2eeKeyBackupCrypto()
) {
    private val remoteDataSource = remote
    private val e2eeKeyManager = keyManager
    private val e2eeUpload = uploadPublicKey
    private val e2eePublicKeyLookup = lookupPublicKey
    // When set, captureToken returns this snapshot instead of the stored token, so if the store
    // later holds a different token the equality checks in updateProfile and the backup methods
    // fail and report an ended session.
    private val boundToken = bindingTokenSnapshot
    // Builds a remote tied to one token; scopedRemote uses remoteDataSource when this is absent or
    // returns null.
    private val remoteForToken = createRevocationRemote

    /**
     * Counts session-ending events; register compares it to detect one. An operation of an older
     * generation no longer commits session state over the next one.
     */
    private val lifecycle = AtomicLong()

    // Checks both the stored token and the generation, so a logout that re-logs in with the same
    // token is still caught. Callers rethrow the CancellationException rather than turning it into
    // a Result.
    private suspend fun requireCurrent(
        token: String,
        generation: Long
    ) {
        val currentToken = sessionTokenStore.readToken()
        if (currentToken != token || lifecycle.get() != generation) {
            throw CancellationException("Session changed")
        }
    }

    // With no snapshot and no stored token the result is blank; updateProfile and the backup
    // methods treat a blank result as an ended session.
    private suspend fun captureToken(): String = boundToken ?: sessionTokenStore.readToken() ?: ""

    private fun scopedRemote(token: String): AuthRemoteDataSource = remoteForToken?.invoke(token) ?: remoteDataSource

    // Each token is removed from the queue only after its revoke succeeds, or after a 401 from the
    // server. Other remote statuses and other exceptions leave it queued for the next call, while
    // a CancellationException stops the loop and leaves the remaining tokens queued.
    suspend fun retryPendingRevocations() {
        sessionTokenStore.pendingRevocations().forEach { token ->
            try {
                // The hook runs before the revoke, so if it throws, the revoke is skipped and the
                // token stays queued unless the thrown error is a 401 RemoteAuthException.
                beforeRevoke(token)
                scopedRemote(token).revokeCurrentSession(token)
                sessionTokenStore.removePendingRevocation(token)
            } catch (error: CancellationException) {
                throw error
            } catch (error: RemoteAuthException) {
                if (error.statusCode == 401) {
                    sessionTokenStore.removePendingRevocation(token)
                }
            } catch (error: Exception) {
                // Other failures keep the revocation pending for a later retry.
            }
        }
    }

    // allowUsernameRequired is false here, so a requires-username error from the server becomes a
    // plain Failure.
    suspend fun login(username: String, password: String): AuthActionResult =
        authenticate { remoteDataSource.login(username, password) }

    // A RemoteAuthException flagged requiresUsername becomes UsernameRequired, so the caller can
    // ask for a name and call again with it.
    suspend fun loginWithGoogle(idToken: String, username: String? = null): AuthActionResult =
        authenticate(allowUsernameRequired = true) {
            remoteDataSource.loginWithGoogle(idToken, username)
        }

    suspend fun register(username: String, displayName: String, password: String, email: String): AuthActionResult {
        // Captured before the slow key generation so that a session-ending event during it stops
        // the registration before any request is sent.
        val submissionLifecycle = lifecycle.get()
        // Null when no usable key store exists or key creation fails; the request then goes out
        // without key fields.
        val e2eePayload = prepareRegistrationE2eePayload(password)
        if (lifecycle.get() != submissionLifecycle) throw CancellationException("Registration cancelled")

        val result = authenticate {
            remoteDataSource.register(
                username = username,
                displayName = displayName,
                password = password,
                email = email,
                publicKeyJwk = e2eePayload?.publicKeyJwk,
                encryptedPrivateKey = e2eePayload?.encryptedPrivateKey,
                keySalt = e2eePayload?.keySalt,
            )
        }
        // The new account's key pair was made on this device, so its private key stays here,
        // owned by the new user.
        if (result is AuthActionResult.Success && e2eePayload != null && e2eeKeyManager != null) {
            // The generation is read after authenticate has bumped it, so the check inside
            // importOwnedKey rests mainly on runIfCurrent confirming the new token is still
            // stored. An import failure throws E2eeBackupImportException out of register.
            importOwnedKey(e2eeKeyManager, e2eePayload.privateKeyJwk, result.session.user.id, result.session.token, lifecycle.get())
        }
        return result
    }

    /**
     * With [reconcilePendingLogout], a stored token that is already queued for revocation (a
     * logout that stopped before clearing it) is cleared and reported as NoSession. Without
     * [allowUnavailableCloudBackup], a restored session whose E2EE key this device does not hold
     * is a Failure.
     */
    suspend fun restoreSession(
        reconcilePendingLogout: Boolean = false,
        allowUnavailableCloudBackup: Boolean = true,
    ): RestoreSessionResult {
        // No stored token returns NoSession without any network call.
        val token = sessionTokenStore.readToken() ?: return RestoreSessionResult.NoSession
        // Example: logout queued token T but stopped before clearing it; on the next start T is
        // both stored and queued, so it is cleared here and never bootstrapped.
        if (reconcilePendingLogout && token in sessionTokenStore.pendingRevocations()) {
            sessionTokenStore.clearTokenIfMatches(token)
            return RestoreSessionResult.NoSession
        }
        val result = loadSession(token)
        // The key check calls hasLocalE2eePrivateKeyForUser, which may query the server through
        // the lookup and rethrows a 401 from it.
        if (allowUnavailableCloudBackup || result !is RestoreSessionResult.Success) return result
        return if (hasLocalE2eePrivateKeyForUser(result.session.user.id, token)) {
            result
        } else {
            RestoreSessionResult.Failure(E2EE_KEY_MISSING_MESSAGE)
        }
    }

    suspend fun logout(expectedToken: String? = null, onQueued: () -> Unit = {}) {
        // Bumped first so that in-flight authenticate, backup and import operations see the change
        // before the token disappears.
        lifecycle.incrementAndGet()
        // With expectedToken, clearTokenIfMatches leaves a different stored token in place, so
        // logging out a stale session does not end a newer one.
        val token = expectedToken ?: sessionTokenStore.readToken()
        if (token != null) {
            try {
                sessionTokenStore.addPendingRevocation(token)
                // Runs only after the queue write succeeded.
                onQueued()
            } finally {
                // Clear the local token even if queuing the revocation failed, but surface the failure.
                sessionTokenStore.clearTokenIfMatches(token)
            }
        }
        // Revocation errors other than cancellation are swallowed inside, so logout completes
        // locally even offline; queued tokens are retried on later calls.
        retryPendingRevocations()
    }

    // Acts only when the token is still stored, so an expiry reported for an older session neither
    // bumps the generation nor clears a newer token. Unlike logout it does not queue the token for
    // revocation.
    suspend fun expireSession(token: String) {
        if (sessionTokenStore.readToken() != token) return
        lifecycle.incrementAndGet()
        sessionTokenStore.clearTokenIfMatches(token)
    }

    // Clears whatever token is stored and queues nothing for revocation.
    suspend fun clearStoredSession() {
        lifecycle.incrementAndGet()
        sessionTokenStore.clearToken()
    }

    /**
     * Ends the local session of an account the server has deleted. The server already dropped its
     * sessions, so the token is taken off the revocation queue instead of being revoked. True once
     * the token is no longer stored.
     */
    suspend fun purgeDeletedAccount(userId: String, token: String): Boolean {
        return try {
            lifecycle.incrementAndGet()
            sessionTokenStore.removePendingRevocation(token)
            sessionTokenStore.clearTokenIfMatches(token)
            // Reads the store again so that a clear which did not apply is reported as false; any
            // non-cancellation exception also gives false.
            sessionTokenStore.readToken() != token
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            false
        }
    }

    /**
     * True if this device possesses its E2EE private key locally.
     */
    fun hasLocalE2eePrivateKey(): Boolean {
        // Checks only that a private key exists, not which user owns it.
        val keyManager = e2eeKeyManager ?: return false
        if (!keyManager.isAvailable()) return false
        return keyManager.getPrivateKey() != null
    }

    // True only when the local public key equals the one the server publishes for userId, in which
    // case the owner is recorded. Without a lookup function the result is always false.
    suspend fun hasLocalE2eePrivateKeyForUser(
        userId: String,
        token: String
    ): Boolean {
        val keyManager = e2eeKeyManager ?: return false
        if (!hasLocalE2eePrivateKey()) return false
        val localPublicKey = keyManager.getPublicKey() ?: return false
        val cachedServerPublicKey = try {
            e2eePublicKeyLookup?.invoke(userId, token)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            val remoteError = error as? RemoteAuthException
            // A 401 is rethrown so callers see the expired session instead of a missing key.
            if (remoteError?.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) throw error
            // On network or server errors, fall back to the locally remembered key owner.
            if (error is IOException || (remoteError != null && remoteError.statusCode >= HttpURLConnection.HTTP_INTERNAL_ERROR)) {
                var keyOwnershipMatches = false
                sessionTokenStore.runIfCurrent(token) {
                    keyOwnershipMatches = keyManager.isKeyOwnedBy(userId)
                }
                return keyOwnershipMatches
            }
            null
        } ?: return false
        // Compares the encoded forms byte by byte.
        if (!localPublicKey.encoded.contentEquals(cachedServerPublicKey.encoded)) return false
        // Rechecked after the network wait: the token must still be stored and the local key must
        // not have been replaced meanwhile.
        if (sessionTokenStore.readToken() != token ||
            keyManager.getPublicKey()?.encoded?.contentEquals(localPublicKey.encoded) != true
        ) return false
        var keyStillMatches = false
        // The final comparison and rememberKeyOwner run inside runIfCurrent, so the owner is
        // recorded only while the token is current; if the block does not run, the result stays
        // false.
        sessionTokenStore.runIfCurrent(token) {
            keyStillMatches = keyManager.getPublicKey()?.encoded?.contentEquals(localPublicKey.encoded) == true
            if (keyStillMatches) {
                keyManager.rememberKeyOwner(userId)
            }
        }
        return keyStillMatches
    }

    // Failures come either inside the returned Result, mapped by mapRemoteUnitResult, or as thrown
    // exceptions in the catch blocks; both paths use the same messages.
    suspend fun setAccountPassword(newPassword: String): Result<Unit> {
        return try {
            mapRemoteUnitResult(
                remoteDataSource.setAccountPassword(newPassword),
                defaultNetworkError = "Не удается связаться с сервером. Проверьте подключение и попробуйте снова.",
                defaultError = "Не удалось добавить пароль входа."
            )
        } catch (error: CancellationException) {
            throw error
        } catch (error: RemoteAuthException) {
            Result.failure(error)
        } catch (error: IOException) {
            Result.failure(
                IOException(
                    "Не удается связаться с сервером. Проверьте подключение и попробуйте снова.",
                    error
                )
            )
        } catch (error: Exception) {
            Result.failure(Exception("Не удалось добавить пароль входа.", error))
        }
    }

    suspend fun updateQuickReactionEmoji(emoji: String): Result<SessionUser> {
        return try {
            // Uses the default remote with no token check, unlike updateProfile.
            Result.success(remoteDataSource.updateQuickReactionEmoji(emoji))
        } catch (error: CancellationException) {
            throw error
        } catch (error: RemoteAuthException) {
            Result.failure(error)
        } catch (error: IOException) {
            Result.failure(IOException("Не удается связаться с сервером. Проверьте подключение и попробуйте снова.", error))
        } catch (error: Exception) {
            Result.failure(Exception("Сейчас не удалось обновить профиль.", error))
        }
    }

    /**
     * A null field is left unchanged on the server.
     */
    suspend fun updateProfile(
        displayName: String? = null,
        bio: String? = null,
        email: String? = null,
        phone: String? = null,
        avatar: String? = null,
        token: String? = null
    ): Result<SessionUser> {
        // An explicit token takes precedence over the captured one.
        val token = token ?: captureToken()
        if (token.isBlank()) {
            return Result.failure(IllegalStateException("Сессия завершена."))
        }
        // The session must not have changed since the token was captured
        val storedToken = sessionTokenStore.readToken()
        if (storedToken != token) {
            return Result.failure(IllegalStateException("Сессия завершена."))
        }

        return try {
            Result.success(
                scopedRemote(token).updateProfile(
                    displayName = displayName,
                    bio = bio,
                    email = email,
                    phone = phone,
                    avatarUrl = avatar
                )
            )
        } catch (error: CancellationException) {
            throw error
        } catch (error: RemoteAuthException) {
            Result.failure(error)
        } catch (error: IOException) {
            Result.failure(IOException("Не удается связаться с сервером. Проверьте подключение и попробуйте снова.", error))
        } catch (error: Exception) {
            Result.failure(Exception("Сейчас не удалось обновить профиль.", error))
        }
    }

    suspend fun changePassword(currentPassword: String, newPassword: String): Result<Unit> {
        return try {
            // A key backup sealed with the login password is sealed again with the new one. A
            // current password that cannot open it goes on for the server to refuse.
            val backup = remoteDataSource.getE2eeBackup(captureToken()).takeIf { it.hasAccountPasswordBackup() }
            // Null when there is no account-password backup or when the current password fails to
            // decrypt it; the request then carries no key fields.
            val resealed = backup?.let {
                try {
                    val privateKeyJwk = decryptBackupOrThrow(it.encryptedPrivateKey.orEmpty(), it.keySalt.orEmpty(), currentPassword)
                    e2eeBackupCrypto.encryptPrivateKeyJwk(privateKeyJwk, newPassword)
                } catch (_: E2eeBackupUnlockException) {
                    null
                }
            }
            // The resealed ciphertext and salt travel in the same request as the password change.
            mapChangePasswordResult(
                result = remoteDataSource.changePassword(
                    currentPassword = currentPassword,
                    newPassword = newPassword,
                    encryptedPrivateKey = resealed?.encryptedPrivateKey,
                    keySalt = resealed?.keySalt,
                )
            )
        } catch (error: CancellationException) {
            throw error
        } catch (error: RemoteAuthException) {
            Result.failure(error)
        } catch (error: IOException) {
            Result.failure(IOException("Не удается связаться с сервером. Проверьте подключение и попробуйте снова.", error))
        } catch (error: Exception) {
            Result.failure(Exception("Не удалось изменить пароль.", error))
        }
    }

    // Checks the session and the E2EE key store, bootstraps the user, re-encrypts the
    // private key with the new cloud backup password and uploads the backup.
    suspend fun saveCloudBackupPassword(
        backupPassword: String,
        unlockPassword: String? = null,
    ): Result<Unit> {
        // A blank or mismatched token fails as a 401 RemoteAuthException, so callers handle it the
        // same way as a server-side expiry.
        val capturedToken = captureToken().trim()
        if (capturedToken.isBlank()) {
            return Result.failure(
                RemoteAuthException(
                    401,
                    SESSION_EXPIRED_MESSAGE,
                ),
            )
        }
        if (sessionTokenStore.readToken() != capturedToken) {
            return Result.failure(
                RemoteAuthException(
                    401,
                    SESSION_EXPIRED_MESSAGE,
                ),
            )
        }
        val manager = e2eeKeyManager
            ?: return Result.failure(
                UserVisibleSecurityException(E2EE_UNAVAILABLE_MESSAGE),
            )
        if (!manager.isAvailable()) {
            return Result.failure(UserVisibleSecurityException(E2EE_UNAVAILABLE_MESSAGE))
        }
        // Captured after the local checks; both requireCurrent calls and any key import compare
        // against it.
        val capturedGeneration = lifecycle.get()
        try {
            // The owner user ID comes from the server for this token, not from local state.
            val ownerUserId = scopedRemote(capturedToken).bootstrap(capturedToken).user.id
            requireCurrent(capturedToken, capturedGeneration)
            val backupState = scopedRemote(capturedToken).getE2eeBackup(capturedToken)
            // Either returns key material this account may back up or throws one of the E2EE
            // backup exceptions, which are mapped below.
            val cloudBackupKeyMaterial = resolvePrivateKeyForCloudBackup(
                manager = manager,
                backupState = backupState,
                unlockPassword = unlockPassword,
                ownerUserId = ownerUserId,
                token = capturedToken,
                generation = capturedGeneration,
            )
            val encryptedBackup = e2eeBackupCrypto.encryptPrivateKeyJwk(
                cloudBackupKeyMaterial.privateKeyJwk,
                backupPassword,
            )
            // Rechecked after encryption so that a logout during the work does not upload a backup
            // for the ended session.
            requireCurrent(capturedToken, capturedGeneration)
            return mapRemoteUnitResult(
                scopedRemote(capturedToken).saveE2eeBackup(
                    encryptedBackup.encryptedPrivateKey,
                    encryptedBackup.keySalt,
                    cloudBackupKeyMaterial.publicKeyJwk,
                ),
                defaultNetworkError = AUTH_RETRY_HINT,
                defaultError = CLOUD_BACKUP_PASSWORD_UPDATE_FAILED,
            )
        } catch (error: CancellationException) {
            throw error
        } catch (error: UserVisibleSecurityException) {
            return Result.failure(error)
        } catch (error: RemoteAuthException) {
            return Result.failure(error)
        } catch (error: IOException) {
            return Result.failure(
                IOException(
                    AUTH_RETRY_HINT,
                    error,
                ),
            )
        } catch (error: Exception) {
            return Result.failure(
                Exception(
                    CLOUD_BACKUP_PASSWORD_UPDATE_FAILED,
                    error,
                ),
            )
        }
    }

    // Restores the private E2EE key from the server-side backup, decrypting it with the user's password.
    suspend fun restoreE2eeBackup(password: String): Result<Unit> {
        // Token and key-store checks mirror saveCloudBackupPassword.
        val token = captureToken().trim()
        if (token.isBlank()) {
            return Result.failure(RemoteAuthException(401, "Сессия истекла. Войдите снова, чтобы продолжить."))
        }
        if (sessionTokenStore.readToken() != token) {
            return Result.failure(RemoteAuthException(401, "Сессия истекла. Войдите снова, чтобы продолжить."))
        }
        val store = e2eeKeyManager
            ?: return Result.failure(UserVisibleSecurityException("E2EE keys are unavailable on this device."))
        if (!store.isAvailable()) {
            return Result.failure(UserVisibleSecurityException("E2EE keys are unavailable on this device."))
        }
        val generation = lifecycle.get()
        return try {
            val bootstrap = scopedRemote(token).bootstrap(token)
            val userId = bootstrap.user.id
            requireCurrent(token, generation)
            val backup = scopedRemote(token).getE2eeBackup(token)
            val encrypted = backup.encryptedPrivateKey
            // A missing ciphertext or salt gives E2eeBackupMissingException, which
            // toRemoteE2eeBackupResult maps to Unavailable.
            if (encrypted == null || encrypted.isBlank()) {
                return Result.failure(E2eeBackupMissingException())
            }
            val keySalt = backup.keySalt
            if (keySalt.isNullOrBlank()) {
                return Result.failure(E2eeBackupMissingException())
            }
            // Any decryption error becomes E2eeBackupUnlockException, reported to the gate as
            // WrongPassword.
            val privateJwk = decryptBackupOrThrow(encrypted, keySalt, password)
            // Rejects a backup whose key does not match the key the server publishes for userId,
            // before anything is imported.
            validateBackupPublicKey(privateJwk, userId, token)
            // Runs under runIfCurrent with the generation captured above, so a logout during the
            // restore cancels the import.
            importOwnedKey(store, privateJwk, userId, token, generation)
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: UserVisibleSecurityException) {
            Result.failure(e)
        } catch (e: RemoteAuthException) {
            Result.failure(e)
        } catch (e: IOException) {
            Result.failure(IOException("Не удается связаться с сервером. Проверьте подключение и попробуйте снова.", e))
        } catch (e: Exception) {
            Result.failure(Exception("Не удалось обновить облачный пароль E2EE.", e))
        }
    }

    /**
     * Cloud-password gate, Setup mode: gets this account a key (the local one, the backed-up one
     * or a new pair when the account has none), backs it up under [cloudPassword] and publishes
     * its public key.
     */
    suspend fun setupE2eeKeyBackup(token: String, cloudPassword: String): RemoteE2eeBackupResult {
        // Because cloudPassword is also the unlock password, an existing backup is opened with the
        // same password that seals the new one.
        if (sessionTokenStore.readToken() != token) {
            return RemoteE2eeBackupResult.Failed(RemoteAuthException(401, SESSION_EXPIRED_MESSAGE))
        }
        // Any failure returns early, mapped to WrongPassword, Unavailable or Failed.
        saveCloudBackupPassword(backupPassword = cloudPassword, unlockPassword = cloudPassword)
            .exceptionOrNull()
            ?.let { return it.toRemoteE2eeBackupResult() }
        // Exported after saveCloudBackupPassword has left the resolved key in the store, so the
        // published key matches the backup.
        val publicKeyJwk = e2eeKeyManager?.exportPublicKeyJwk()
            ?: return RemoteE2eeBackupResult.Failed(UserVisibleSecurityException(E2EE_UNAVAILABLE_MESSAGE))
        return try {
            // Without an upload function this step is skipped and the result is still Installed.
            e2eeUpload?.invoke(publicKeyJwk, token)
            RemoteE2eeBackupResult.Installed
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            RemoteE2eeBackupResult.Failed(error)
        }
    }

    /**
     * Cloud-password gate, Unlock mode: restores the backed-up key with [cloudPassword].
     */
    suspend fun recoverE2eeKeyBackup(token: String, cloudPassword: String): RemoteE2eeBackupResult {
        // The session check comes before restoreE2eeBackup, which repeats it.
        if (sessionTokenStore.readToken() != token) {
            return RemoteE2eeBackupResult.Failed(RemoteAuthException(401, SESSION_EXPIRED_MESSAGE))
        }
        return restoreE2eeBackup(cloudPassword).fold(
            onSuccess = { RemoteE2eeBackupResult.Recovered },
            onFailure = { it.toRemoteE2eeBackupResult() },
        )
    }

    // Example: a wrong cloud password throws E2eeBackupUnlockException, giving WrongPassword; a
    // key mismatch throws E2eeHistoryWouldBeLostException, giving Unavailable; a network
    // IOException gives Failed.
    private fun Throwable.toRemoteE2eeBackupResult(): RemoteE2eeBackupResult = when (this) {
        is E2eeBackupUnlockException -> RemoteE2eeBackupResult.WrongPassword
        is E2eeBackupMissingException, is E2eeHistoryWouldBeLostException -> RemoteE2eeBackupResult.Unavailable
        else -> RemoteE2eeBackupResult.Failed(this)
    }

    private suspend fun authenticate(
        allowUsernameRequired: Boolean = false,
        requestAuthPayload: suspend () -> AuthTokenPayload,
    ): AuthActionResult {
        val fallbackError = "Сейчас не удалось завершить авторизацию."
        try {
            // Each attempt gets its own generation. A newer attempt or a logout bumps the counter,
            // and this one then cancels here or at the conditional write.
            val generation = lifecycle.incrementAndGet()
            val authPayload = requestAuthPayload()
            // A newer authentication attempt supersedes this one.
            if (lifecycle.get() != generation) {
                throw CancellationException("Authentication cancelled")
            }
            // The token is written only while the predicate still sees this attempt's generation.
            val tokenWritten = sessionTokenStore.writeTokenIf(authPayload.token) {
                lifecycle.get() == generation
            }
            if (!tokenWritten) {
                throw CancellationException("Authentication cancelled")
            }
            // Failure becomes PendingStoredSession because the token is already stored; Expired
            // becomes Failure after loadSession has cleared the token.
            return when (val restoreResult = loadSession(authPayload.token)) {
                is RestoreSessionResult.Success -> AuthActionResult.Success(restoreResult.session)
                else -> restoreResult.toAuthActionResult()
            }
        } catch (cancellationException: CancellationException) {
            throw cancellationException
        } catch (authException: RemoteAuthException) {
            // Only the Google flow turns a requires-username error into UsernameRequired; a blank
            // server message gets the default prompt.
            if (allowUsernameRequired && authException.requiresUsername) {
                return AuthActionResult.UsernameRequired(authException.userMessage.ifBlank {
                    "Выберите имя пользователя, чтобы завершить вход через Google."
                })
            }
            return AuthActionResult.Failure(authException.userMessage.ifBlank { fallbackError })
        } catch (networkException: IOException) {
            return AuthActionResult.Failure(
                "Не удается связаться с сервером. Проверьте подключение и попробуйте снова."
            )
        } catch (exception: Exception) {
            return AuthActionResult.Failure(fallbackError)
        }
    }

    private fun mapChangePasswordResult(result: Result<Unit>): Result<Unit> = mapRemoteUnitResult(
        result = result,
        defaultNetworkError = "Не удается связаться с сервером. Проверьте подключение и попробуйте снова.",
        defaultError = "Не удалось изменить пароль.",
    )

    // Applies only to failures returned inside the Result. Example:
    // Result.failure(SocketTimeoutException) gives IOException(defaultNetworkError) with the
    // timeout as its cause.
    private fun mapRemoteUnitResult(
        result: Result<Unit>,
        defaultNetworkError: String,
        defaultError: String,
    ): Result<Unit> {
        val error = result.exceptionOrNull() ?: return Result.success(Unit)
        // Remote and user-visible errors keep their own message. Network errors get
        // defaultNetworkError and keep the cause.
        return when (error) {
            is RemoteAuthException -> Result.failure(error)
            is IOException -> Result.failure(IOException(defaultNetworkError, error))
            is UserVisibleSecurityException -> Result.failure(error)
            else -> Result.failure(Exception(defaultError, error))
        }
    }

    private suspend fun loadSession(token: String): RestoreSessionResult {
        return try {
            // Always uses the default remote, whatever token is passed.
            val payload = remoteDataSource.bootstrap(token)
            val session = decryptChatPreviews(
                payload.toAuthenticatedSession(token = token)
            )
            RestoreSessionResult.Success(session)
        } catch (error: RemoteAuthException) {
            // An unauthorized response means the stored token is no longer valid.
            if (error.statusCode == 401) {
                // Clears only if this token is still the stored one, so a newer login is not
                // wiped.
                sessionTokenStore.clearTokenIfMatches(token)
                RestoreSessionResult.Expired(
                    "Сессия истекла. Войдите снова, чтобы продолжить."
                )
            } else {
                RestoreSessionResult.Failure(
                    error.userMessage.ifBlank { RESTORE_FAILURE_MESSAGE }
                )
            }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: IOException) {
            RestoreSessionResult.Failure(
                "Сейчас не удалось восстановить сессию. Проверьте подключение и попробуйте снова."
            )
        } catch (_: Exception) {
            RestoreSessionResult.Failure(RESTORE_FAILURE_MESSAGE)
        }
    }

    private suspend fun prepareRegistrationE2eePayload(
        password: String
    ): RegistrationE2eePayload? {
        // Null means registration proceeds without E2EE fields.
        val keyManager = e2eeKeyManager ?: return null
        if (!keyManager.isAvailable()) return null

        // Any failure in key creation or backup encryption yields null rather than failing
        // registration.
        return runCatching {
            val keyPairJwks = keyManager.createKeyPairJwks() ?: return@runCatching null
            val backup = e2eeBackupCrypto.encryptPrivateKeyJwk(
                privateKeyJwk = keyPairJwks.privateKeyJwk,
                password = password
            )

            RegistrationE2eePayload(
                publicKeyJwk = keyPairJwks.publicKeyJwk,
                privateKeyJwk = keyPairJwks.privateKeyJwk,
                encryptedPrivateKey = backup.encryptedPrivateKey,
                keySalt = backup.keySalt
            )
        }.getOrNull()
    }

    // Tries, in order: a local key confirmed for the owner, then the server backup unlocked with
    // unlockPassword, then a fresh pair when the account has no keys. Otherwise the existing
    // server keys cannot be recovered here and E2eeHistoryWouldBeLostException is thrown.
    private suspend fun resolvePrivateKeyForCloudBackup(
        manager: E2eeKeyStore,
        backupState: E2eeBackupPayload,
        unlockPassword: String?,
        ownerUserId: String,
        token: String,
        generation: Long,
    ): CloudBackupKeyMaterial {
        if (hasLocalE2eePrivateKeyForUser(ownerUserId, token)) {
            val privateKeyJwk = manager.exportPrivateKeyJwkForUser(ownerUserId) ?: throw E2eeBackupImportException()
            return CloudBackupKeyMaterial(
                privateKeyJwk = privateKeyJwk,
                publicKeyJwk = manager.exportPublicKeyJwk(),
            )
        }

        val encryptedPrivateKey = backupState.encryptedPrivateKey?.takeIf { it.isNotBlank() }
        val keySalt = backupState.keySalt?.takeIf { it.isNotBlank() }
        // The backup is used only when the server flags one and both the ciphertext and the salt
        // are non-blank.
        val isSafeEncryptedBackup = backupState.hasKeyBackup &&
            encryptedPrivateKey != null &&
            keySalt != null
        if (isSafeEncryptedBackup) {
            val password = unlockPassword?.takeIf { it.isNotBlank() }
                ?: throw E2eeBackupMissingUnlockPasswordException()
            val privateKeyJwk = decryptBackupOrThrow(
                encryptedPrivateKey = encryptedPrivateKey,
                keySalt = keySalt,
                password = password,
            )
            validateBackupPublicKey(
                privateKeyJwk = privateKeyJwk,
                userId = ownerUserId,
                token = token,
            )
            importOwnedKey(manager, privateKeyJwk, ownerUserId, token, generation)
            return CloudBackupKeyMaterial(
                privateKeyJwk = privateKeyJwk,
                publicKeyJwk = manager.exportPublicKeyJwk(),
            )
        }
        // hasKeys false means the account has no keys yet, so a new pair cannot orphan earlier
        // encrypted history.
        val canCreateNewBackup = !backupState.hasKeys
        if (canCreateNewBackup) {
            val keyPair = manager.createKeyPairJwks()
                ?: throw E2eeBackupCreateKeyException()
            importOwnedKey(manager, keyPair.privateKeyJwk, ownerUserId, token, generation)
            return CloudBackupKeyMaterial(
                privateKeyJwk = keyPair.privateKeyJwk,
                publicKeyJwk = keyPair.publicKeyJwk,
            )
        }
        throw E2eeHistoryWouldBeLostException()
    }

    private suspend fun importOwnedKey(
        manager: E2eeKeyStore,
        privateKeyJwk: String,
        ownerUserId: String,
        token: String,
        generation: Long,
    ) {
        // The generation check, the import and the owner record all run under runIfCurrent. The
        // owner is recorded only after a successful import.
        val imported = sessionTokenStore.runIfCurrent(token = token) {
            if (lifecycle.get() != generation) throw CancellationException("Session changed")
            if (!manager.importPrivateKeyJwk(privateKeyJwk)) {
                throw E2eeBackupImportException()
            }
            manager.rememberKeyOwner(ownerUserId)
        }
        // False means the block did not run because the token changed.
        if (!imported) throw CancellationException("Session changed")
    }

    private suspend fun decryptBackupOrThrow(
        encryptedPrivateKey: String,
        keySalt: String,
        password: String,
    ): String = try {
        e2eeBackupCrypto.decryptPrivateKeyJwk(
            encryptedPrivateKey = encryptedPrivateKey,
            keySalt = keySalt,
            password = password,
        )
    } catch (throwable: Throwable) {
        if (throwable is CancellationException) throw throwable
        // Wrong password, corrupt ciphertext and a bad salt all collapse into
        // E2eeBackupUnlockException; only cancellation passes through unchanged.
        throw E2eeBackupUnlockException()
    }

    private suspend fun validateBackupPublicKey(
        privateKeyJwk: String,
        userId: String,
        token: String,
    ) {
        // JWK form of an EC coordinate: unsigned big-endian bytes, base64url without padding.
        fun coordinate(value: BigInteger): String {
            // toByteArray is two's complement. Example: 33 bytes with a leading zero are trimmed
            // to 32; 31 bytes are left-padded with one zero to 32; anything longer than 32 keeps
            // its length.
            val raw = value.toByteArray()
            val unsigned = if (raw.size > 1 && raw[0] == 0.toByte()) raw.copyOfRange(1, raw.size) else raw
            val padded = ByteArray(maxOf(32, unsigned.size))
            unsigned.copyInto(padded, padded.size - unsigned.size)
            return Base64.getUrlEncoder().withoutPadding().encodeToString(padded)
        }

        // Without a lookup function, validation is skipped.
        val publicKeyLookup = e2eePublicKeyLookup ?: return
        val publicKey = publicKeyLookup(userId, token)
            ?: throw E2eeHistoryWouldBeLostException()
        val privateJson = JSONObject(privateKeyJwk)
        // A JWK missing x or y makes getString throw, which callers map to a generic failure.
        val matches = privateJson.getString("x") == coordinate(publicKey.w.affineX) &&
            privateJson.getString("y") == coordinate(publicKey.w.affineY)
        if (!matches) throw E2eeHistoryWouldBeLostException()
    }

    private suspend fun decryptChatPreviews(
        session: AuthenticatedSession,
    ): AuthenticatedSession {
        val keyManager = e2eeKeyManager ?: return session
        val keyLookup = e2eePublicKeyLookup ?: return session
        // Previews are decrypted only when the stored key belongs to the session user; otherwise
        // the session is returned unchanged.
        if (!keyManager.isAvailable() || !keyManager.isKeyOwnedBy(session.user.id)) {
            return session
        }
        val ownPrivateKey = keyManager.getPrivateKeyForUser(session.user.id) ?: return session

        // One key lookup runs per eligible chat, using the session's token.
        val updatedChats = session.chats.map { chat ->
            val message = chat.lastMessage ?: return@map chat
            val encryptedText = message.text?.takeIf { it.isNotBlank() } ?: return@map chat
            val iv = message.iv?.takeIf { it.isNotBlank() } ?: return@map chat
            val peerId = chat.previewKeyOwnerId(session.user.id) ?: return@map chat
            // A failed key lookup leaves the preview as it is; cancellation still propagates.
            val peerKey = try {
                keyLookup(peerId, session.token)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            } ?: return@map chat
            val decrypted = decryptPreviewText(
                encryptedText = encryptedText,
                iv = iv,
                ownPrivateKey = ownPrivateKey,
                peerKey = peerKey,
            ) ?: return@map chat
            // Clearing iv marks the preview text as plaintext.
            chat.copy(lastMessage = message.copy(text = decrypted, iv = null))
        }

        return session.copy(chats = updatedChats)
    }

    private suspend fun decryptPreviewText(
        encryptedText: String,
        iv: String,
        ownPrivateKey: java.security.PrivateKey,
        peerKey: ECPublicKey,
    ): String? = withContext(Dispatchers.IO) {
        runCatching {
            E2eeCryptoBox.decryptForChatKey(
                encryptedText = encryptedText,
                iv = iv,
                ourPrivateKey = ownPrivateKey,
                otherPublicKey = peerKey,
            )
        }.getOrNull()
    }

    // The user whose public key encrypted the preview: the peer for own messages, otherwise the sender.
    private fun SessionChat.previewKeyOwnerId(currentUserId: String): String? {
        // Group and channel previews are never decrypted. Example: in a direct chat where the
        // current user sent the last message, the first other member's ID is used, else the first
        // entry of otherUserIds.
        if (!isGroup && !isChannel) {
            if (lastMessage?.senderId == currentUserId) {
                return otherMembers.firstOrNull()?.id ?: otherUserIds.firstOrNull()
            }
            val message = lastMessage
            if (message != null) {
                return message.senderId
            }
        }
        return null
    }

    private fun BootstrapPayload.toAuthenticatedSession(
        token: String,
    ): AuthenticatedSession {
        // The token comes from the caller, not from the payload.
        return AuthenticatedSession(
            token = token,
            contractsVersion = contractsVersion,
            serverTimeIso = serverTimeIso,
            user = user,
            chats = chats,
            e2ee = e2ee,
            realtime = realtime,
        )
    }

    private fun RestoreSessionResult.toAuthActionResult(): AuthActionResult = when (this) {
        is RestoreSessionResult.Success -> AuthActionResult.Success(session)
        is RestoreSessionResult.Expired -> AuthActionResult.Failure(message)
        RestoreSessionResult.NoSession -> AuthActionResult.Failure(SECURE_STORAGE_UNAVAILABLE_MESSAGE)
        is RestoreSessionResult.Failure -> AuthActionResult.PendingStoredSession(message)
    }

    private fun E2eeBackupPayload.hasAccountPasswordBackup(): Boolean {
        // The type comparison ignores case, so "ACCOUNT_PASSWORD" also matches.
        return keyBackupType.equals(ACCOUNT_PASSWORD_BACKUP_TYPE, ignoreCase = true) &&
            !encryptedPrivateKey.isNullOrBlank() &&
            !keySalt.isNullOrBlank()
    }

    // The public constants repeat several literal messages used in the methods above, so a wording
    // change has to be made in both places.
    companion object {
        const val DEFAULT_AUTH_ERROR = "Сейчас не удалось завершить авторизацию."
        const val DEFAULT_EXPIRED_ERROR = "Сессия истекла. Войдите снова, чтобы продолжить."
        const val DEFAULT_NETWORK_ERROR = "Не удается связаться с сервером. Проверьте подключение и попробуйте снова."
        const val DEFAULT_NETWORK_RESTORE_ERROR = "Сейчас не удалось восстановить сессию. Проверьте подключение и попробуйте снова."
        const val DEFAULT_PROFILE_NETWORK_ERROR = "Не удается связаться с сервером. Проверьте подключение и попробуйте снова."
        const val DEFAULT_PROFILE_ERROR = "Сейчас не удалось обновить профиль."
        const val DEFAULT_RESTORE_ERROR = "Сейчас не удалось восстановить сессию."
        const val DEFAULT_SECURITY_NETWORK_ERROR = "Не удается связаться с сервером. Проверьте подключение и попробуйте снова."
        const val DEFAULT_CHANGE_PASSWORD_NETWORK_ERROR = "Не удается связаться с сервером. Проверьте подключение и попробуйте снова."
        const val DEFAULT_CHANGE_PASSWORD_ERROR = "Не удалось изменить пароль."
        const val DEFAULT_SET_PASSWORD_ERROR = "Не удалось добавить пароль входа."
        const val DEFAULT_E2EE_BACKUP_ERROR = "Не удалось обновить облачный пароль E2EE."
        private const val AUTH_RETRY_HINT = "Не удается связаться с сервером. Проверьте подключение и попробуйте снова."
        private const val SESSION_EXPIRED_MESSAGE = "Сессия истекла. Войдите снова, чтобы продолжить."
        private const val CLOUD_BACKUP_PASSWORD_UPDATE_FAILED = "Не удалось обновить облачный пароль E2EE."
        private const val E2EE_UNAVAILABLE_MESSAGE = "E2EE keys are unavailable on this device."
        private const val E2EE_KEY_MISSING_MESSAGE = "Восстановите E2EE-ключ этого аккаунта."
        private const val RESTORE_FAILURE_MESSAGE = "Сейчас не удалось восстановить сессию."
        private const val ACCOUNT_PASSWORD_BACKUP_TYPE = "account_password"
        private const val SECURE_STORAGE_UNAVAILABLE_MESSAGE =
            "Безопасное хранилище сессии недоступно."
    }
}
