package app.elsalor.messenger.data.auth.repository

import app.elsalor.messenger.data.auth.e2ee.E2eeKeyStore
import app.elsalor.messenger.data.auth.remote.AuthRemoteDataSource
import app.elsalor.messenger.data.auth.remote.RemoteAuthException
import app.elsalor.messenger.data.auth.storage.SessionTokenStore
import java.io.IOException
import java.net.HttpURLConnection
import java.security.interfaces.ECPublicKey
import java.util.concurrent.CancellationException

class AuthRepository(
    private val remoteDataSource: AuthRemoteDataSource,
    private val sessionTokenStore: SessionTokenStore,
    private val e2eeKeyManager: E2eeKeyStore? = null,
    private val e2eePublicKeyLookup: (suspend (userId: String, tokenOverride: String) -> ECPublicKey?)? = null
) {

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
            // Cancellation is rethrown before the generic catch so it propagates instead of being
            // turned into a false or fallback result.
            throw error
        } catch (error: Exception) {
            val remoteError = error as? RemoteAuthException
            // A 401 escapes to the caller rather than being reported as a missing key.
            if (remoteError?.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) throw error
            // On network or server errors, fall back to the locally remembered key owner.
            if (error is IOException || (remoteError != null && remoteError.statusCode >= HttpURLConnection.HTTP_INTERNAL_ERROR)) {
                // Stays false if runIfCurrent(token) does not run its block.
                var keyOwnershipMatches = false
                sessionTokenStore.runIfCurrent(token) {
                    keyOwnershipMatches = keyManager.isKeyOwnedBy(userId)
                }
                return keyOwnershipMatches
            }
            // Any other error counts as no server key, so the result is false.
            null
        } ?: return false
        if (!localPublicKey.encoded.contentEquals(cachedServerPublicKey.encoded)) return false
        // The lookup suspends, so the token and local key are checked again before the owner is
        // recorded.
        if (sessionTokenStore.readToken() != token ||
            keyManager.getPublicKey()?.encoded?.contentEquals(localPublicKey.encoded) != true
        ) return false
        // The owner is remembered only inside runIfCurrent and only if the key is still unchanged
        // there; otherwise the result is false.
        var keyStillMatches = false
        sessionTokenStore.runIfCurrent(token) {
            keyStillMatches = keyManager.getPublicKey()?.encoded?.contentEquals(localPublicKey.encoded) == true
            if (keyStillMatches) {
                keyManager.rememberKeyOwner(userId)
            }
        }
        return keyStillMatches
    }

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

    companion object

}
