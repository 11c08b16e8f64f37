package app.elsalor.messenger.feature.settings

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Packs the submit arguments into a plain () -> Unit. canSubmit is read once at construction, so a
 * changed value needs a new instance.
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
    /**
     * Each field goes to the submit parameter of the same name, so adding a field means updating
     * both places.
     */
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
