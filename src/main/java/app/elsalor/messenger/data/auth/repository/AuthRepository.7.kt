package app.elsalor.messenger.data.auth.repository

import app.elsalor.messenger.data.auth.remote.AuthTokenPayload
import app.elsalor.messenger.data.auth.remote.RemoteAuthException
import app.elsalor.messenger.data.auth.storage.SessionTokenStore
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong

class AuthRepository(
    private val sessionTokenStore: SessionTokenStore,
    private val lifecycle: AtomicLong,
) {

    private suspend fun authenticate(
        allowUsernameRequired: Boolean = false,
        requestAuthPayload: suspend () -> AuthTokenPayload,
    ): AuthActionResult {
        val fallbackError = "Сейчас не удалось завершить авторизацию."
        try {
            // Every call takes a new generation before its request starts, so a later attempt
            // makes this one stale while it waits.
            val generation = lifecycle.incrementAndGet()
            val authPayload = requestAuthPayload()
            // A newer authentication attempt supersedes this one.
            if (lifecycle.get() != generation) {
                throw CancellationException("Authentication cancelled")
            }
            // The generation is checked again inside the write condition, so a stale attempt
            // cannot overwrite the token of a newer one.
            val tokenWritten = sessionTokenStore.writeTokenIf(authPayload.token) {
                lifecycle.get() == generation
            }
            if (!tokenWritten) {
                throw CancellationException("Authentication cancelled")
            }
            return when (val restoreResult = loadSession(authPayload.token)) {
                is RestoreSessionResult.Success -> AuthActionResult.Success(restoreResult.session)
                else -> restoreResult.toAuthActionResult()
            }
        } catch (cancellationException: CancellationException) {
            // CancellationException is an Exception, so it must be caught before the generic catch
            // below. Otherwise a superseded attempt would come back as Failure.
            throw cancellationException
        } catch (authException: RemoteAuthException) {
            // Only callers that opt in get UsernameRequired. Others get the server message as a
            // Failure.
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
        networkMessage = "Не удается связаться с сервером. Проверьте подключение и попробуйте снова.",
        fallbackMessage = "Не удалось изменить пароль.",
    )

    private fun mapRemoteUnitResult(
        result: Result<Unit>,
        networkMessage: String,
        fallbackMessage: String,
    ): Result<Unit> {
        val error = result.exceptionOrNull() ?: return Result.success(Unit)
        // Remote and user-visible errors keep their own message. Network errors get networkMessage
        // and keep the cause.
        return when (error) {
            is RemoteAuthException -> Result.failure(error)
            is IOException -> Result.failure(IOException(networkMessage, error))
            is UserVisibleSecurityException -> Result.failure(error)
            else -> Result.failure(Exception(fallbackMessage, error))
        }
    }

}
