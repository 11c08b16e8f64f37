package app.elsalor.messenger.data.auth.repository

import app.elsalor.messenger.data.auth.e2ee.E2eeKeyBackupCrypto
import app.elsalor.messenger.data.auth.e2ee.E2eeKeyStore
import app.elsalor.messenger.data.auth.remote.AuthRemoteDataSource
import app.elsalor.messenger.data.auth.remote.RemoteAuthException
import app.elsalor.messenger.data.auth.storage.SessionTokenStore
import java.io.IOException
import java.util.concurrent.CancellationException

class AuthRepository internal constructor(
    private val remoteDataSource: AuthRemoteDataSource,
    private val sessionTokenStore: SessionTokenStore,
    private val e2eeKeyManager: E2eeKeyStore? = null,
    private val e2eeBackupCrypto: E2eeKeyBackupCrypto = E2eeKeyBackupCrypto()
) {
    private suspend fun loadSession(token: String): RestoreSessionResult {
        return try {
            val payload = remoteDataSource.bootstrap(token)
            // Preview decryption runs inside the try, so its errors become a Failure result.
            val session = payload
                .toAuthenticatedSession(token = token)
                .decryptChatPreviews()
            RestoreSessionResult.Success(session)
        } catch (error: RemoteAuthException) {
            // An unauthorized response means the stored token is no longer valid.
            if (error.statusCode == 401) {
                // The 401 clears storage by the token that was rejected, not unconditionally.
                sessionTokenStore.clearTokenIfMatches(token)
                RestoreSessionResult.Expired(
                    "Сессия истекла. Войдите снова, чтобы продолжить."
                )
            } else {
                // A blank server message falls back to the generic text.
                RestoreSessionResult.Failure(
                    error.userMessage.ifBlank { RESTORE_FAILURE_MESSAGE }
                )
            }
        } catch (cancellation: CancellationException) {
            // Cancellation must be rethrown here, before the catch-all below, or a cancelled
            // coroutine would be reported as a restore failure.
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
        // No key store, or one that is unavailable, also means no payload.
        val keyManager = e2eeKeyManager ?: return null
        if (!keyManager.isAvailable()) return null

        // Any error while creating or encrypting the key pair yields null, so registration goes on
        // without an E2EE payload.
        return runCatching {
            val keyPairJwks = keyManager.createKeyPairJwks() ?: return@runCatching null
            val backup = e2eeBackupCrypto.encryptPrivateKeyJwk(
                privateKeyJwk = keyPairJwks.privateKeyJwk,
                password = password
            )

            RegistrationE2eePayload(
                publicKeyJwk = keyPairJwks.publicKeyJwk,
                encryptedPrivateKey = backup.encryptedPrivateKey,
                keySalt = backup.keySalt
            )
        }.getOrNull()
    }

    companion object {
        private const val RESTORE_FAILURE_MESSAGE = "Сейчас не удалось восстановить сессию."
    }
}
