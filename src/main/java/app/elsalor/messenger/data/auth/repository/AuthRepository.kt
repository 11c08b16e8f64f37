package app.elsalor.messenger.data.auth.repository

import app.elsalor.messenger.data.auth.e2ee.E2eeKeyBackupCrypto
import app.elsalor.messenger.data.auth.e2ee.E2eeKeyStore
import app.elsalor.messenger.data.auth.remote.AuthRemoteDataSource
import app.elsalor.messenger.data.auth.remote.RemoteAuthException
import app.elsalor.messenger.data.auth.storage.SessionTokenStore
import java.security.interfaces.ECPublicKey
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong

class AuthRepository(
    private val remoteDataSource: AuthRemoteDataSource,
    private val sessionTokenStore: SessionTokenStore,
    private val e2eeKeyManager: E2eeKeyStore? = null,
    private val e2eeUpload: (suspend (token: String, publicKey: String) -> Unit)? = null,
    private val e2eePublicKeyLookup: (suspend (token: String, username: String) -> ECPublicKey?)? = null,
    private val boundToken: String? = null,
    private val remoteForToken: ((String) -> AuthRemoteDataSource?)? = null,
    private val beforeRevoke: suspend (String) -> Unit = {},
    private val e2eeBackupCrypto: E2eeKeyBackupCrypto = E2eeKeyBackupCrypto()
) {
    private val lifecycle = AtomicLong()

    private suspend fun requireCurrent(
        token: String,
        generation: Long
    ) {
        val currentToken = sessionTokenStore.readToken()
        // Both the stored token and the generation must still match what the caller captured. A
        // change in either means the session was replaced, so the work is abandoned as cancelled
        // rather than reported as an error.
        if (currentToken != token || lifecycle.get() != generation) {
            throw CancellationException("Session changed")
        }
    }

    // A bound token takes precedence over the stored one. The result is never null.
    private suspend fun captureToken(): String = boundToken ?: sessionTokenStore.readToken() ?: ""

    // Falls back to the shared data source when no factory is given or it returns null for this
    // token.
    private fun scopedRemote(token: String): AuthRemoteDataSource = remoteForToken?.invoke(token) ?: remoteDataSource

    suspend fun retryPendingRevocations() {
        sessionTokenStore.pendingRevocations().forEach { token ->
            try {
                beforeRevoke(token)
                scopedRemote(token).revokeCurrentSession(token)
                // Removed only after the server call succeeds, so a failure leaves it queued.
                sessionTokenStore.removePendingRevocation(token)
            } catch (error: CancellationException) {
                // Rethrown so coroutine cancellation, which uses this same exception type, is not
                // swallowed by the broader catch below.
                throw error
            } catch (error: RemoteAuthException) {
                // A 401 means the server no longer accepts this token, so retrying cannot succeed
                // and the entry is dropped. Other remote errors stay pending.
                if (error.statusCode == 401) {
                    sessionTokenStore.removePendingRevocation(token)
                }
            } catch (error: Exception) {
                // Other failures keep the revocation pending for a later retry.
            }
        }
    }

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
    }
}
