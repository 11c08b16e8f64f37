/*
 * The save states of a password change, from idle through saving to success or an error that
 * carries a message.
 */
package app.elsalor.messenger.feature.settings

internal sealed interface ChangePasswordSubmissionState {
    data object Idle : ChangePasswordSubmissionState
    data object Saving : ChangePasswordSubmissionState
    data object Success : ChangePasswordSubmissionState
    data class Error(val message: String) : ChangePasswordSubmissionState
}
