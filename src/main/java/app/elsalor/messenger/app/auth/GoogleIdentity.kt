package app.elsalor.messenger.app.auth

import android.content.Context
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import java.util.concurrent.CancellationException

class GoogleIdentity(
    private val context: Context,
    private val webClientId: String,
) {
    /**
     * A whitespace-only client id counts as unconfigured, matching the trim done in
     * requestIdToken.
     */
    fun isConfigured(): Boolean = webClientId.trim().isNotBlank()

    suspend fun requestIdToken(): GoogleIdentityTokenResult {
        val normalizedWebClientId = webClientId.trim()
        if (normalizedWebClientId.isBlank()) {
            return GoogleIdentityTokenResult.Failure("Вход через Google не настроен для этой сборки.")
        }
        val credentialManager = CredentialManager.create(context)
        val option = GetSignInWithGoogleOption.Builder(normalizedWebClientId).build()
        val request = GetCredentialRequest.Builder()
            .addCredentialOption(option)
            .build()
        // The cancellation and no-credential handlers must stay above the general
        // GetCredentialException handler, since both are its subtypes and would otherwise get its
        // generic message.
        return try {
            val response = credentialManager.getCredential(context = context, request = request)
            val credential = response.credential
            // Only a Google ID token credential is accepted; any other credential type becomes a
            // Failure, not an exception.
            if (credential is CustomCredential && credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                val googleCredential = GoogleIdTokenCredential.createFrom(credential.data)
                val idToken = googleCredential.idToken.trim()
                // A token that is empty after trimming is treated as missing.
                if (idToken.isBlank()) {
                    GoogleIdentityTokenResult.Failure("Google не вернул ID token.")
                } else {
                    GoogleIdentityTokenResult.Success(idToken)
                }
            } else {
                GoogleIdentityTokenResult.Failure("Google вернул неподдерживаемые учетные данные.")
            }
        } catch (_: GetCredentialCancellationException) {
            GoogleIdentityTokenResult.Canceled
        } catch (_: NoCredentialException) {
            GoogleIdentityTokenResult.Failure("На этом устройстве нет доступного аккаунта Google.")
        } catch (_: GoogleIdTokenParsingException) {
            GoogleIdentityTokenResult.Failure("Google вернул недействительный ID token.")
        } catch (error: GetCredentialException) {
            // A null or blank exception message falls back to the fixed text.
            GoogleIdentityTokenResult.Failure(error.message?.takeIf { it.isNotBlank() } ?: "Сейчас не удалось завершить вход через Google.")
        } catch (_: IllegalArgumentException) {
            GoogleIdentityTokenResult.Failure("Вход через Google настроен некорректно.")
        }
    }

    suspend fun clearCredentialState() {
        // Without a client id, sign-in could never have run, so there is nothing to clear.
        if (!isConfigured()) {
            return
        }
        try {
            CredentialManager.create(context).clearCredentialState(ClearCredentialStateRequest())
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // Clearing stored credentials is best-effort; failures are ignored.
        }
    }
}
