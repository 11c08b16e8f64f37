package app.elsalor.messenger.data.auth.repository

import app.elsalor.messenger.data.auth.e2ee.E2eeKeyStore
import app.elsalor.messenger.data.auth.remote.RemoteAuthException
import app.elsalor.messenger.data.auth.storage.SessionTokenStore
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong

class AuthRepository(
    private val sessionTokenStore: SessionTokenStore,
    private val e2eeKeyManager: E2eeKeyStore? = null,
    private val lifecycle: AtomicLong = AtomicLong(0L),
) {
    companion object

    // Restores the private E2EE key from the server-side backup, decrypting it with the user's password.
    suspend fun restoreE2eeBackup(password: String): Result<Unit> {
        val token = captureToken().trim()
        if (token.isBlank()) {
            return Result.failure(RemoteAuthException(401, "Сессия истекла. Войдите снова, чтобы продолжить."))
        }
        // The captured token must still be the stored one, so a session replaced meanwhile fails
        // with 401 instead of being used.
        if (sessionTokenStore.readToken() != token) {
            return Result.failure(RemoteAuthException(401, "Сессия истекла. Войдите снова, чтобы продолжить."))
        }
        val store = e2eeKeyManager
            ?: return Result.failure(UserVisibleSecurityException("E2EE keys are unavailable on this device."))
        if (!store.isAvailable) {
            return Result.failure(UserVisibleSecurityException("E2EE keys are unavailable on this device."))
        }
        // This lifecycle snapshot goes with the token to requireCurrent and importOwnedKey, so
        // work started under one generation can be checked against it later.
        val generation = lifecycle.get()
        return try {
            val bootstrap = scopedRemote(token).bootstrap(token)
            val userId = bootstrap.user.id
            requireCurrent(token, generation)
            val backup = scopedRemote(token).getE2eeBackup(token)
            val encrypted = backup.encryptedPrivateKey
            // A missing or blank ciphertext or salt counts as no backup.
            if (encrypted == null || encrypted.isBlank()) {
                return Result.failure(E2eeBackupMissingException())
            }
            val keySalt = backup.keySalt
            if (keySalt.isNullOrBlank()) {
                return Result.failure(E2eeBackupMissingException())
            }
            val privateJwk = decryptBackupOrThrow(encrypted, keySalt, password)
            // This runs before the import, so if it throws, nothing reaches the key store.
            validateBackupPublicKey(privateJwk, userId, token)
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

}
