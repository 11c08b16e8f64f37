/*
 * Renders a change-password form whose three password fields are validated locally as the user
 * types: a new password of one to five characters is flagged, and a non-empty confirmation that
 * differs from the new password is flagged. Saving passes the current and new passwords to a
 * suspend callback inside a coroutine. The returned result is routed to the current-password
 * field, the new-password field or a general message. On success the form clears, a snackbar is
 * shown and the screen navigates back. All state lives in remembered Compose state, and
 * `PasswordField` and `FieldError` are stateless helpers driven by that state.
 */
package app.elsalor.messenger.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import app.elsalor.messenger.core.designsystem.component.ElsalorButton
import app.elsalor.messenger.core.designsystem.component.ElsalorButtonSize
import app.elsalor.messenger.core.designsystem.component.ElsalorTextField
import app.elsalor.messenger.core.designsystem.component.ElsalorTopBar

import kotlinx.coroutines.launch

/**
 * Hosts the form state and the save flow; the caller supplies the suspend save action, back
 * navigation and a snackbar host that is shared so the success message can be shown.
 */
@Composable
fun ChangePasswordScreen(
    onBack: () -> Unit,
    onSavePassword: suspend (String, String) -> ChangePasswordActionResult,
    snackbarHostState: SnackbarHostState,
    modifier: Modifier = Modifier
) {
    // Save coroutines are launched in this scope, which is cancelled when the screen leaves
    // composition, so an unfinished save stops updating state after that.
    val scope = rememberCoroutineScope()
    var currentPassword by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    var currentPasswordVisible by remember { mutableStateOf(false) }
    var newPasswordVisible by remember { mutableStateOf(false) }
    var confirmPasswordVisible by remember { mutableStateOf(false) }
    // Errors returned by the server are kept apart from the local validation errors so that
    // editing a field can clear them without waiting for a new submit.
    var currentPasswordServerError by remember { mutableStateOf<String?>(null) }
    var newPasswordServerError by remember { mutableStateOf<String?>(null) }
    var submissionError by remember { mutableStateOf<String?>(null) }
    var submissionState by remember {
        mutableStateOf<ChangePasswordSubmissionState>(ChangePasswordSubmissionState.Idle)
    }

    val title = stringResource(R.string.change_password_title)
    val minSixCharsMessage = stringResource(R.string.change_password_min_six_chars)
    val passwordsMismatchMessage = stringResource(R.string.change_password_passwords_mismatch)
    val successMessage = stringResource(R.string.change_password_success_toast)

    // `takeIf` yields the message only while the check holds: an empty field shows nothing, "abc"
    // (length 3) shows the message and "abcdef" (length 6) yields null.
    val minSixCharsError = minSixCharsMessage.takeIf {
        newPassword.isNotEmpty() && newPassword.length < 6
    }
    // The check is skipped while the confirmation is empty, so the error first appears once the
    // user starts typing there.
    val mismatchError = passwordsMismatchMessage.takeIf {
        confirmPassword.isNotEmpty() && confirmPassword != newPassword
    }
    val isSaving = submissionState is ChangePasswordSubmissionState.Saving
    // `isNotBlank` is stricter than the length check: six spaces pass the minimum-length rule but
    // still block submission.
    val canSubmit =
        currentPassword.isNotBlank() &&
            newPassword.isNotBlank() &&
            confirmPassword.isNotBlank() &&
            minSixCharsError == null &&
            mismatchError == null &&
            !isSaving

    // Clears errors and returns the submission state to Idle before navigating back; the typed
    // passwords are left in state.
    val onSecondaryClick = {
        currentPasswordServerError = null
        newPasswordServerError = null
        submissionError = null
        submissionState = ChangePasswordSubmissionState.Idle
        onBack()
    }
    // The labelled lambda lets `return@save` leave early; the guard is repeated because the
    // keyboard Done action also calls this handler.
    val onSaveClick: () -> Unit = save@{
        if (!canSubmit) {
            return@save
        }

        // Switching to Saving before the launch makes `isSaving` true on the next recomposition,
        // which disables the inputs and the button so a second tap cannot start a parallel save.
        submissionState = ChangePasswordSubmissionState.Saving
        currentPasswordServerError = null
        newPasswordServerError = null
        submissionError = null
        // The field values are copied before the launch, so the callback receives the values
        // entered at the moment of the tap.
        val nextCurrentPassword = currentPassword
        val nextNewPassword = newPassword
        scope.launch {
            // Each error branch stores the message both in the Error state and in exactly one
            // display slot, so only one message appears per failure.
            when (val result = onSavePassword(nextCurrentPassword, nextNewPassword)) {
                is ChangePasswordActionResult.CurrentPasswordError -> {
                    submissionState = ChangePasswordSubmissionState.Error(result.message)
                    currentPasswordServerError = result.message
                }
                is ChangePasswordActionResult.NewPasswordError -> {
                    submissionState = ChangePasswordSubmissionState.Error(result.message)
                    newPasswordServerError = result.message
                }
                is ChangePasswordActionResult.Failure -> {
                    submissionState = ChangePasswordSubmissionState.Error(result.message)
                    submissionError = result.message
                }
                // Clears every input, visibility flag and error before showing the snackbar;
                // `showSnackbar` suspends until the snackbar is dismissed or times out, so
                // `onBack` runs only after that.
                ChangePasswordActionResult.Success -> {
                    submissionState = ChangePasswordSubmissionState.Success
                    currentPassword = ""
                    newPassword = ""
                    confirmPassword = ""
                    currentPasswordVisible = false
                    newPasswordVisible = false
                    confirmPasswordVisible = false
                    currentPasswordServerError = null
                    newPasswordServerError = null
                    submissionError = null
                    snackbarHostState.showSnackbar(successMessage)
                    onBack()
                }
            }
        }
    }

    // The Box lets the SnackbarHost be drawn over the form, aligned to the bottom.
    Box(modifier = modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Back navigation is disabled while a save is in progress, which matches the disabled
            // fields.
            ElsalorTopBar(
                title = title,
                navigationIcon = {
                    IconButton(onClick = onBack, enabled = !isSaving) {
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background,
                    titleContentColor = MaterialTheme.colorScheme.onBackground,
                    navigationIconContentColor = MaterialTheme.colorScheme.onBackground,
                    actionIconContentColor = MaterialTheme.colorScheme.onBackground
                )
            )

            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 12.dp)
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = stringResource(R.string.change_password_body),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium
                    )

                    // Editing the current password clears its server error and the general error,
                    // and moves Error back to Idle; a Saving state is not touched, and the field
                    // is disabled during a save anyway.
                    PasswordField(
                        value = currentPassword,
                        onValueChange = {
                            currentPassword = it
                            currentPasswordServerError = null
                            submissionError = null
                            if (submissionState is ChangePasswordSubmissionState.Error) {
                                submissionState = ChangePasswordSubmissionState.Idle
                            }
                        },
                        label = stringResource(R.string.change_password_current_label),
                        visible = currentPasswordVisible,
                        onToggleVisibility = { currentPasswordVisible = !currentPasswordVisible },
                        enabled = !isSaving,
                        imeAction = ImeAction.Next
                    )
                    // Only server errors can appear under the current-password field, because no
                    // local rule applies to it.
                    FieldError(currentPasswordServerError)

                    PasswordField(
                        value = newPassword,
                        onValueChange = {
                            newPassword = it
                            newPasswordServerError = null
                            submissionError = null
                            if (submissionState is ChangePasswordSubmissionState.Error) {
                                submissionState = ChangePasswordSubmissionState.Idle
                            }
                        },
                        label = stringResource(R.string.change_password_new_label),
                        visible = newPasswordVisible,
                        onToggleVisibility = { newPasswordVisible = !newPasswordVisible },
                        enabled = !isSaving,
                        imeAction = ImeAction.Next
                    )
                    // A server error takes precedence over the local minimum-length message when
                    // both are present.
                    FieldError(newPasswordServerError ?: minSixCharsError)

                    // Editing the confirmation clears only the general error, so a server error
                    // under the new-password field stays until that field is edited.
                    PasswordField(
                        value = confirmPassword,
                        onValueChange = {
                            confirmPassword = it
                            submissionError = null
                            if (submissionState is ChangePasswordSubmissionState.Error) {
                                submissionState = ChangePasswordSubmissionState.Idle
                            }
                        },
                        label = stringResource(R.string.change_password_confirm_label),
                        visible = confirmPasswordVisible,
                        onToggleVisibility = { confirmPasswordVisible = !confirmPasswordVisible },
                        enabled = !isSaving,
                        imeAction = ImeAction.Done,
                        keyboardActions = KeyboardActions(
                            onDone = { if (canSubmit) onSaveClick() }
                        )
                    )
                    // The mismatch message is computed on every recomposition and so updates as
                    // either the new password or the confirmation changes.
                    FieldError(mismatchError)

                    // This slot shows only results of the Failure kind; field-specific errors are
                    // shown under their own fields.
                    submissionError?.let { message ->
                        Text(
                            text = message,
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }

                    // `enabled` follows `canSubmit`, which already includes `!isSaving`, while
                    // `loading` shows progress during the save.
                    ElsalorButton(
                        text = stringResource(R.string.change_password_save),
                        onClick = onSaveClick,
                        modifier = Modifier.fillMaxWidth(),
                        size = ElsalorButtonSize.Large,
                        enabled = canSubmit,
                        loading = isSaving
                    )

                    // The secondary action runs `onSecondaryClick` and is disabled while saving,
                    // so state cannot be reset while the coroutine is still writing to it.
                    TextButton(
                        onClick = onSecondaryClick,
                        modifier = Modifier.align(Alignment.End),
                        enabled = !isSaving
                    ) {
                    }
                }
            }
        }

        // The padding keeps snackbars away from the screen edges at the bottom centre.
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(horizontal = 16.dp, vertical = 24.dp)
        )
    }
}

/**
 * Wraps the design-system text field with a password keyboard and a trailing toggle; whether the
 * text is visible is owned by the caller and passed in through `visible`.
 */
@Composable
private fun PasswordField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    visible: Boolean,
    onToggleVisibility: () -> Unit,
    enabled: Boolean,
    imeAction: ImeAction,
    keyboardActions: KeyboardActions = KeyboardActions.Default
) {
    // When `visible` is false the text is masked with `PasswordVisualTransformation`; otherwise it
    // is shown as typed.
    ElsalorTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = label,
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Password,
            imeAction = imeAction
        ),
        keyboardActions = keyboardActions,
        visualTransformation = if (visible) {
            VisualTransformation.None
        } else {
            PasswordVisualTransformation()
        },
        enabled = enabled,
        trailingIcon = {
            IconButton(onClick = onToggleVisibility, enabled = enabled) {
                // The icon and its description show the action a tap will perform: while the text
                // is visible it offers to hide it, and otherwise to show it.
                Icon(
                    imageVector = if (visible) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                    contentDescription = if (visible) {
                        stringResource(R.string.security_hide_password)
                    } else {
                        stringResource(R.string.security_show_password)
                    }
                )
            }
        }
    )
}

@Composable
private fun FieldError(message: String?) {
    // A null message returns before any Text is emitted, so no empty row or spacing is added to
    // the column.
    message ?: return
    Text(
        text = message,
        color = MaterialTheme.colorScheme.error,
        style = MaterialTheme.typography.bodySmall
    )
}

/**
 * The preview's save action always returns Success, so pressing save shows the snackbar flow with
 * no real backend.
 */
@Preview
@Composable
private fun ChangePasswordScreenPreview() {
    val snackbarHostState = remember { SnackbarHostState() }
    ChangePasswordScreen(
        onBack = {},
        onSavePassword = { _, _ -> ChangePasswordActionResult.Success },
        snackbarHostState = snackbarHostState
    )
}
