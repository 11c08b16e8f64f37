/*
 * Holds one immutable snapshot of the auth screen: form fields, the Google username dialog,
 * progress flags and messages.
 */
package app.elsalor.messenger.feature.auth

/**
 * Defaults describe an empty login form with no dialog, progress or messages shown.
 */
data class AuthUiState(
    val mode: AuthMode = AuthMode.Login,
    val username: String = "",
    val displayName: String = "",
    val email: String = "",
    val password: String = "",
    val googleUsername: String = "",
    val googleUsernameDialogVisible: Boolean = false,
    val googleUsernameErrorMessage: String? = null,
    val isSubmitting: Boolean = false,
    val isGoogleSubmitting: Boolean = false,
    val errorMessage: String? = null,
    val infoMessage: String? = null,
)
