package app.elsalor.messenger.app.session

import android.content.Context
import app.elsalor.messenger.app.BuildConfig
import app.elsalor.messenger.app.auth.GoogleIdentity
import app.elsalor.messenger.app.auth.GoogleIdentityTokenResult
import app.elsalor.messenger.data.auth.repository.AuthRepository

/** Outcome of asking Credential Manager for a Google ID token before signing in with it. */
sealed interface GoogleSignInLookupResult {
    data class Success(val result: GoogleIdentityTokenResult.Success) : GoogleSignInLookupResult
    data object Cancelled : GoogleSignInLookupResult
    data class Failure(val cause: Throwable) : GoogleSignInLookupResult
}

/** Asks Credential Manager (from an activity context) for the Google ID token of the chosen account. */
internal suspend fun AuthRepository.tryLoginWithGoogle(activityContext: Context): GoogleSignInLookupResult =
    when (val token = GoogleIdentity(activityContext, BuildConfig.GOOGLE_WEB_CLIENT_ID).requestIdToken()) {
        is GoogleIdentityTokenResult.Success -> GoogleSignInLookupResult.Success(token)
        GoogleIdentityTokenResult.Canceled -> GoogleSignInLookupResult.Cancelled
        is GoogleIdentityTokenResult.Failure -> GoogleSignInLookupResult.Failure(Exception(token.message))
    }
