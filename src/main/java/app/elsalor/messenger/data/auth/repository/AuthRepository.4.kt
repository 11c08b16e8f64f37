package app.elsalor.messenger.data.auth.repository

import app.elsalor.messenger.data.auth.model.SessionUser
import app.elsalor.messenger.data.auth.remote.AuthRemoteDataSource
import app.elsalor.messenger.data.auth.remote.RemoteAuthException
import app.elsalor.messenger.data.auth.storage.SessionTokenStore
import java.io.IOException
import java.util.concurrent.CancellationException

// This file is an excerpt of AuthRepository. It holds the token-checked profile
// update, the quick reaction update and the password change. The members below
// are declared in other parts of the class and are used here:
//   private suspend fun captureToken(): String
//   private fun scopedRemote(token: String): AuthRemoteDataSource
//   private fun mapChangePasswordResult(result: Any?): Result<Unit>
class AuthRepository(
    private val remoteDataSource: AuthRemoteDataSource,
    private val sessionTokenStore: SessionTokenStore
) {
    suspend fun updateQuickReactionEmoji(emoji: String): Result<SessionUser> {
        return try {
            Result.success(remoteDataSource.updateQuickReactionEmoji(emoji))
        } catch (error: CancellationException) {
            // Rethrown so coroutine cancellation propagates; the generic Exception branch below
            // would otherwise turn it into a failed Result. Keep this branch first.
            throw error
        } catch (error: RemoteAuthException) {
            // Passed through unwrapped so the caller sees the server's own error. It has to come
            // before the generic Exception branch.
            Result.failure(error)
        } catch (error: IOException) {
            // Network failures get a user-facing message, and the original error stays attached as
            // the cause.
            Result.failure(IOException("Не удается связаться с сервером. Проверьте подключение и попробуйте снова.", error))
        } catch (error: Exception) {
            Result.failure(Exception("Сейчас не удалось обновить профиль.", error))
        }
    }

    suspend fun updateProfile(
        displayName: String,
        bio: String,
        email: String,
        phone: String,
        avatarUrl: String,
        expectedToken: String? = null
    ): Result<SessionUser> {
        // A caller can pin a token it read earlier. Otherwise the current one is captured here.
        val token = expectedToken ?: captureToken()
        // A blank token means there is no session, so no request is sent.
        if (token.isBlank()) {
            return Result.failure(IllegalStateException("Сессия завершена."))
        }
        // The session must not have changed since the token was captured
        val storedToken = sessionTokenStore.readToken()
        // This fails if the session ended or was replaced in between, so the edit never lands on
        // another account.
        if (storedToken != token) {
            return Result.failure(IllegalStateException("Сессия завершена."))
        }

        return try {
            // The request carries the checked token rather than reading the store again.
            Result.success(
                scopedRemote(token).updateProfile(
                    displayName = displayName,
                    bio = bio,
                    email = email,
                    phone = phone,
                    avatarUrl = avatarUrl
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
            mapChangePasswordResult(
                result = remoteDataSource.changePassword(
                    currentPassword = currentPassword,
                    newPassword = newPassword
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

    companion object
}
