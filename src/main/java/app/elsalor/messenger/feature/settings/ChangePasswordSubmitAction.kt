/*
 * Wraps the change-password save as a no-argument callable. ChangePasswordSubmitAction holds the
 * screen's state holders and passes them unchanged to submit when invoked. submit clears earlier
 * errors, reads both password fields and awaits onSavePassword in a launched coroutine. It then
 * routes the result to the matching error holder, or on success resets the form, shows the
 * snackbar and calls onBack. All state lives in MutableState holders owned by the caller, so the
 * screen sees each change.
 */
package app.elsalor.messenger.feature.settings

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * canSubmit is fixed when the action is built, while the holders are read when it runs, so a new
 * action is needed whenever canSubmit changes.
 */
private class ChangePasswordSubmitAction(
    private val canSubmit: Boolean,
    private val scope: CoroutineScope,
    private val submissionState: MutableState<ChangePasswordSubmissionState>,
    private val currentPasswordServerError: MutableState<String?>,
    private val newPasswordServerError: MutableState<String?>,
    private val inlineError: MutableState<String?>,
    private val currentPassword: MutableState<String>,
    private val newPassword: MutableState<String>,
    private val onSavePassword: suspend (String, String) -> ChangePasswordActionResult,
    private val snackbarHostState: SnackbarHostState,
    private val successMessage: String,
    private val onBack: () -> Unit,
    private val confirmPassword: MutableState<String>,
    private val currentPasswordVisible: MutableState<Boolean>,
    private val newPasswordVisible: MutableState<Boolean>,
    private val confirmPasswordVisible: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        submit(
            canSubmit = canSubmit,
            scope = scope,
            submissionState = submissionState,
            currentPasswordServerError = currentPasswordServerError,
            newPasswordServerError = newPasswordServerError,
            inlineError = inlineError,
            currentPassword = currentPassword,
            newPassword = newPassword,
            onSavePassword = onSavePassword,
            snackbarHostState = snackbarHostState,
            successMessage = successMessage,
            onBack = onBack,
            confirmPassword = confirmPassword,
            currentPasswordVisible = currentPasswordVisible,
            newPasswordVisible = newPasswordVisible,
            confirmPasswordVisible = confirmPasswordVisible
        )
    }
}

/**
 * Saves the change with the holders' current values, as the screen's save button does: Saving is
 * set before launching so a second submit cannot start, a field error lands on its field, and on
 * success the form is cleared before the snackbar shows and onBack runs.
 */
private fun submit(
    canSubmit: Boolean,
    scope: CoroutineScope,
    submissionState: MutableState<ChangePasswordSubmissionState>,
    currentPasswordServerError: MutableState<String?>,
    newPasswordServerError: MutableState<String?>,
    inlineError: MutableState<String?>,
    currentPassword: MutableState<String>,
    newPassword: MutableState<String>,
    onSavePassword: suspend (String, String) -> ChangePasswordActionResult,
    snackbarHostState: SnackbarHostState,
    successMessage: String,
    onBack: () -> Unit,
    confirmPassword: MutableState<String>,
    currentPasswordVisible: MutableState<Boolean>,
    newPasswordVisible: MutableState<Boolean>,
    confirmPasswordVisible: MutableState<Boolean>,
) {
    // Returns before touching any state, so an action built while submitting was not allowed
    // leaves errors and submission state as they were.
    if (!canSubmit) return
    submissionState.value = ChangePasswordSubmissionState.Saving
    // Earlier server and inline errors are cleared so none stays shown during the new attempt;
    // each failing result below sets only one of them.
    currentPasswordServerError.value = null
    newPasswordServerError.value = null
    inlineError.value = null
    // Values are read before launching, so the request uses what the fields held at submit time
    // even if they are edited while the coroutine waits.
    val nextCurrentPassword = currentPassword.value
    val nextNewPassword = newPassword.value
    scope.launch {
        // The when covers every case of the sealed result, so a new result type has to be handled
        // here.
        when (val result = onSavePassword(nextCurrentPassword, nextNewPassword)) {
            is ChangePasswordActionResult.CurrentPasswordError -> {
                // Example: CurrentPasswordError() puts "Current password is incorrect" both in the
                // submission state and under the current password field.
                submissionState.value = ChangePasswordSubmissionState.Error(result.message)
                currentPasswordServerError.value = result.message
            }
            is ChangePasswordActionResult.NewPasswordError -> {
                submissionState.value = ChangePasswordSubmissionState.Error(result.message)
                newPasswordServerError.value = result.message
            }
            is ChangePasswordActionResult.Failure -> {
                submissionState.value = ChangePasswordSubmissionState.Error(result.message)
                inlineError.value = result.message
            }
            ChangePasswordActionResult.Success -> {
                submissionState.value = ChangePasswordSubmissionState.Success
                currentPassword.value = ""
                newPassword.value = ""
                confirmPassword.value = ""
                // Visibility flags are reset too, so the fields start masked if the form is shown
                // again.
                currentPasswordVisible.value = false
                newPasswordVisible.value = false
                confirmPasswordVisible.value = false
                // showSnackbar suspends until the snackbar is dismissed or times out, so onBack
                // runs only after that.
                snackbarHostState.showSnackbar(successMessage)
                onBack()
            }
        }
    }
}
