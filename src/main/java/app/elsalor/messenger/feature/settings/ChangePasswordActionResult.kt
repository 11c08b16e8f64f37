/*
 * Outcome of a change-password attempt: field errors carry a message for their field, and Failure
 * carries a general one.
 */
package app.elsalor.messenger.feature.settings

sealed interface ChangePasswordActionResult {
    data object Success : ChangePasswordActionResult
    data class CurrentPasswordError(val message: String = "Current password is incorrect") : ChangePasswordActionResult
    data class NewPasswordError(val message: String) : ChangePasswordActionResult
    data class Failure(val message: String) : ChangePasswordActionResult
}

/** The stand-alone change-password screen takes the app's security action result in this form. */
fun SecurityActionResult.toChangePasswordActionResult(): ChangePasswordActionResult = when (this) {
    // This conversion only yields Success or Failure, so it never produces either field-error
    // result.
    SecurityActionResult.Success -> ChangePasswordActionResult.Success
    is SecurityActionResult.Failure -> ChangePasswordActionResult.Failure(message)
}
