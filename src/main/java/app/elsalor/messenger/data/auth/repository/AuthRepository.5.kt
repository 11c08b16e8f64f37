package app.elsalor.messenger.data.auth.repository

import app.elsalor.messenger.data.auth.e2ee.E2eeKeyBackupCrypto
import app.elsalor.messenger.data.auth.e2ee.E2eeKeyStore
import app.elsalor.messenger.data.auth.remote.RemoteAuthException
import app.elsalor.messenger.data.auth.storage.SessionTokenStore
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong

class AuthRepository internal constructor(
    private val sessionTokenStore: SessionTokenStore,
    private val e2eeKeyManager: E2eeKeyStore?,
    private val e2eeBackupCrypto: E2eeKeyBackupCrypto,
    private val lifecycle: AtomicLong,
) {
    // Checks the session and the E2EE key store, bootstraps the user, re-encrypts the
    // private key with the new cloud backup password and uploads the backup.
    suspend fun saveCloudBackupPassword(
        backupPassword: String,
        unlockPassword: String,
    ): Result<Unit> {
        val capturedToken = captureToken().trim()
        if (capturedToken.isBlank()) {
            return Result.failure(
                RemoteAuthException(
                    401,
                    SESSION_EXPIRED_MESSAGE,
                ),
            )
        }
        // The stored token must still equal the captured one; if it was replaced or cleared, the
        // call fails as an expired session before any network work.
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
        if (!manager.isAvailable) {
            return Result.failure(UserVisibleSecurityException(E2EE_UNAVAILABLE_MESSAGE))
        }
        // The generation is read before the first network call so that requireCurrent can compare
        // against it after each suspension, together with the captured token.
        val capturedGeneration = lifecycle.get()
        try {
            val ownerUserId = scopedRemote(capturedToken).bootstrap(capturedToken).user.id
            requireCurrent(capturedToken, capturedGeneration)
            val backupState = scopedRemote(capturedToken).getE2eeBackup(capturedToken)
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
            // This is checked again after encryption and right before the upload, so a session
            // that ended in the meantime does not receive the backup.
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
            // Cancellation is rethrown, not turned into a Result, so the coroutine still cancels;
            // this branch must stay ahead of the Exception branch.
            throw error
        } catch (error: UserVisibleSecurityException) {
            // Security and remote auth errors pass through unchanged to keep their message and 401
            // status, rather than being wrapped by the generic branch.
            return Result.failure(error)
        } catch (error: RemoteAuthException) {
            return Result.failure(error)
        } catch (error: IOException) {
            // The cause is kept while the message becomes the retry hint.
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

    companion object {
        private const val AUTH_RETRY_HINT = "Не удается связаться с сервером. Проверьте подключение и попробуйте снова."
        private const val SESSION_EXPIRED_MESSAGE = "Сессия истекла. Войдите снова, чтобы продолжить."
        private const val CLOUD_BACKUP_PASSWORD_UPDATE_FAILED = "Не удалось обновить облачный пароль E2EE."
        private const val E2EE_UNAVAILABLE_MESSAGE = "E2EE keys are unavailable on this device."
    }
}

/**
 * The public key is uploaded next to the encrypted private key.
 */
private data class CloudBackupKeyMaterial(
    val privateKeyJwk: String,
    val publicKeyJwk: String,
)
