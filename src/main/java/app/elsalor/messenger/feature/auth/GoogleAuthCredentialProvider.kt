package app.elsalor.messenger.feature.auth

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialOption
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.CancellationException

/**
 * Google sign-in through Credential Manager: returns the Google ID token the backend checks. A
 * dismissed account chooser fails with the library's GetCredentialCancellationException, so callers
 * can tell it from real errors.
 */
object GoogleAuthCredentialProvider {

    /** The web client id this build signs in for; a blank one means Google sign-in is not set up. */
    fun webClientId(): String = BuildConfig.GOOGLE_WEB_CLIENT_ID.trim()

    fun isConfigured(): Boolean = webClientId().isNotBlank()

    /**
     * [authorizedAccountsOnly] re-confirms an account that already signed in here (e.g. before
     * deleting the account) instead of offering every Google account on the device.
     */
    suspend fun getIdToken(context: Context, authorizedAccountsOnly: Boolean = false): Result<String> {
        val clientId = webClientId()
        if (clientId.isBlank()) {
            return Result.failure(IllegalStateException("Google Web Client ID is not configured for this build."))
        }
        // The account chooser is a window of its own and needs an activity to attach to.
        if (context.findActivity() == null) {
            return Result.failure(IllegalArgumentException("Google sign-in needs an activity context."))
        }
        val option: CredentialOption = if (authorizedAccountsOnly) {
            GetGoogleIdOption.Builder()
                .setServerClientId(clientId)
                .setFilterByAuthorizedAccounts(true)
                .build()
        } else {
            GetSignInWithGoogleOption.Builder(clientId).build()
        }
        val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
        return try {
            val credential = CredentialManager.create(context).getCredential(context, request).credential
            if (credential is CustomCredential && credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                val idToken = GoogleIdTokenCredential.createFrom(credential.data).idToken.trim()
                if (idToken.isBlank()) {
                    Result.failure(IllegalStateException("Google returned no ID token."))
                } else {
                    Result.success(idToken)
                }
            } else {
                Result.failure(IllegalStateException("Google returned an unsupported credential."))
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // GetCredentialCancellationException, NoCredentialException and parsing errors are
            // passed on as they are.
            Result.failure(error)
        }
    }

    /** Forgets the signed-in Google account, so the next sign-in shows the chooser again. */
    suspend fun clearCredentialState(context: Context) {
        if (!isConfigured()) return
        try {
            CredentialManager.create(context).clearCredentialState(ClearCredentialStateRequest())
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // Clearing is best-effort.
        }
    }

    private tailrec fun Context.findActivity(): Activity? = when (this) {
        is Activity -> this
        is ContextWrapper -> baseContext.findActivity()
        else -> null
    }
}
