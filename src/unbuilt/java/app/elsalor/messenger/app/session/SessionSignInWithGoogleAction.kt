/*
 * Runs Google sign-in from an activity context, passing a returned ID token to
 * completeGoogleSignIn with no receipt token, or showing the failure on the signed-out auth
 * screen.
 */
package app.elsalor.messenger.app.session

import android.content.Context

import app.elsalor.messenger.feature.auth.GoogleAuthCredentialProvider

internal suspend fun SessionViewModel.sessionSignInWithGoogleAction(activityContext: Context) {
    GoogleAuthCredentialProvider.getIdToken(activityContext).fold(
        onSuccess = { idToken ->
            completeGoogleSignIn(idToken, receiptToken = null)
        },
        onFailure = { error ->
            val current = _uiState.value
            if (current is AppSessionUiState.SignedOut) {
                // With no auth state present, or outside SignedOut, the failure is dropped without
                // a UI update.
                current.authState?.let { auth ->
                    _uiState.value = AppSessionUiState.SignedOut(
                        auth.copy(isLoading = false, errorMessage = googleSignInErrorMessage(error)),
                    )
                }
            }
        },
    )
}
