/*
 * Obtains a Google ID token for sign-in and clears stored Google credential state, both through
 * GoogleAuthCredentialProvider. A web client ID that is empty or only whitespace means the build
 * is unconfigured. In that case a token request fails at once with a message, and clearing
 * credential state does nothing. Every Failure carries Russian text meant for the user.
 */
package app.elsalor.messenger.app.auth

import android.content.Context
import app.elsalor.messenger.feature.auth.GoogleAuthCredentialProvider
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException

class GoogleIdentity(
    private val context: Context,
    private val webClientId: String,
) {
    fun isConfigured(): Boolean = webClientId.trim().isNotBlank()

    suspend fun requestIdToken(): GoogleIdentityTokenResult {
        val normalizedWebClientId = webClientId.trim()
        // This check runs before any provider call, so an unconfigured build never reaches the
        // provider.
        if (normalizedWebClientId.isBlank()) {
            return GoogleIdentityTokenResult.Failure("Вход через Google не настроен для этой сборки.")
        }
        // The Credential Manager request itself is feature.auth's GoogleAuthCredentialProvider; this
        // class maps its outcome to the app's result type.
        val result = GoogleAuthCredentialProvider.getIdToken(context)
        // A null exception means the Result succeeded, so getOrThrow cannot throw here.
        val error = result.exceptionOrNull() ?: return GoogleIdentityTokenResult.Success(result.getOrThrow())
        // Branch order matters: GetCredentialCancellationException and NoCredentialException are
        // subclasses of GetCredentialException, so they must be tested before its general branch,
        // which also replaces a blank message with generic text.
        return when (error) {
            is GetCredentialCancellationException -> GoogleIdentityTokenResult.Canceled
            is NoCredentialException -> GoogleIdentityTokenResult.Failure("На этом устройстве нет доступного аккаунта Google.")
            is GoogleIdTokenParsingException -> GoogleIdentityTokenResult.Failure("Google вернул недействительный ID token.")
            is GetCredentialException -> GoogleIdentityTokenResult.Failure(error.message?.takeIf { it.isNotBlank() } ?: "Сейчас не удалось завершить вход через Google.")
            is IllegalArgumentException -> GoogleIdentityTokenResult.Failure("Вход через Google настроен некорректно.")
            else -> GoogleIdentityTokenResult.Failure(error.message ?: "Сейчас не удалось завершить вход через Google.")
        }
    }

    suspend fun clearCredentialState() {
        if (!isConfigured()) {
            return
        }
        GoogleAuthCredentialProvider.clearCredentialState(context)
    }
}
