/*
 * Fetches a Google ID token through GoogleAuthCredentialProvider, passing true as its second
 * argument, and unwraps the returned Result.
 */
package app.elsalor.messenger.app.ui

import android.content.Context
import androidx.credentials.exceptions.GetCredentialCancellationException
import app.elsalor.messenger.feature.auth.GoogleAuthCredentialProvider

// A cancelled sign-in yields null; any other failure is rethrown.
suspend fun googleIdToken(context: Context): String? {
    val result = GoogleAuthCredentialProvider.getIdToken(context, true)
    // On success exceptionOrNull is null, so the elvis returns the token.
    val error = result.exceptionOrNull() ?: return result.getOrThrow()
    if (error !is GetCredentialCancellationException) throw error
    return null
}
