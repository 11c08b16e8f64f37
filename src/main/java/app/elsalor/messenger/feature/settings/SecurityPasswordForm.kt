/*
 * Renders the password form for the Login, Cloud and Restore security panels, keeping typed text
 * in local Compose state and passing it out only through onSubmit. The panel and model decide
 * which fields appear: an unlock field for the existing password in some Login and Cloud cases, a
 * password field every time, and a confirmation field with a hint except on Restore. Validation is
 * worked out again on each recomposition from the current text. One submit lambda is shared by the
 * button and the keyboard Done action. Each field goes through a private wrapper that adds a
 * show/hide toggle.
 */
package app.elsalor.messenger.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import app.elsalor.messenger.core.designsystem.component.ElsalorTextField

/**
 * Serves as the length rule and as the format argument for both hint strings; Restore skips the
 * length check.
 */
private const val MIN_PASSWORD_LENGTH = 6

@Composable
fun SecurityPasswordForm(
    panel: SecurityPanel,
    model: SecurityUiModel,
    isBusy: Boolean,
    actionError: String?,
    onEdit: () -> Unit,
    onSubmit: (password: String, unlockPassword: String?) -> Unit,
) {
    // The field values live only in this composition and reach the caller only through onSubmit.
    var password by remember { mutableStateOf("") }
    var confirmation by remember { mutableStateOf("") }
    var unlockPassword by remember { mutableStateOf("") }
    // Holds back the "fill all fields" message until the first submit, so an empty form shows no
    // error when first opened.
    var attempted by remember { mutableStateOf(false) }
    // Restore has no confirmation field and skips the length and mismatch checks.
    val isRestore = panel == SecurityPanel.Restore
    // The existing password is needed before it can be changed or a backup re-encrypted.
    val requiresUnlockPassword =
        (panel == SecurityPanel.Login && model.hasPassword) ||
            (panel == SecurityPanel.Cloud &&
                model.hasKeyBackup &&
                !model.hasLocalE2eePrivateKey)
    // isNotBlank treats all-space input as empty; for example, on Restore with no unlock field,
    // only a non-blank password is needed.
    val fieldsFilled = password.isNotBlank() &&
        (isRestore || confirmation.isNotBlank()) &&
        (!requiresUnlockPassword || unlockPassword.isNotBlank())
    // The first matching branch wins, so only one message shows: with password "abc" and
    // confirmation "abd", the length error is shown and the mismatch appears only once the
    // password reaches six characters.
    val validationError = when {
        attempted && !fieldsFilled -> stringResource(R.string.security_fill_all_fields)
        // For example, "abcd" has length 4, below 6, so this error shows; "abcdef" passes.
        !isRestore && password.isNotEmpty() && password.length < MIN_PASSWORD_LENGTH ->
            stringResource(R.string.security_min_chars_error, MIN_PASSWORD_LENGTH)
        // Shows a mismatch only after something has been typed into the confirmation field.
        !isRestore && confirmation.isNotEmpty() && confirmation != password ->
            stringResource(R.string.security_passwords_mismatch)
        else -> null
    }
    // Also sets the button's enabled state, so a click can never happen with invalid input.
    val canSubmit = fieldsFilled && validationError == null
    val keyboardController = LocalSoftwareKeyboardController.current
    // Does nothing while busy, so keyboard Done cannot resubmit during a pending request. Because
    // the button is disabled until canSubmit, only keyboard Done can set attempted while fields
    // are still missing.
    val submit = {
        if (!isBusy) {
            attempted = true
            if (canSubmit) {
                keyboardController?.hide()
                // Passes null when no unlock field is shown, so the caller gets an unlock password
                // only when one was asked for.
                onSubmit(password, unlockPassword.takeIf { requiresUnlockPassword })
            }
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (requiresUnlockPassword) {
            // Like the other fields, each change here calls onEdit as well as updating local
            // state.
            SecurityPasswordField(
                value = unlockPassword,
                onValueChange = {
                    unlockPassword = it
                    onEdit()
                },
                label = stringResource(
                    if (panel == SecurityPanel.Login) {
                        R.string.security_current_password_label
                    } else if (model.hasLinkedAccountPasswordBackup) {
                        R.string.security_current_login_password_label
                    } else {
                        R.string.security_current_cloud_password_label
                    },
                ),
                enabled = !isBusy,
                testTag = "security-unlock",
                imeAction = ImeAction.Next,
            )
        }

        // On Restore this is the last field, so its IME action is Done and submits; otherwise Next
        // moves focus to the confirmation field.
        SecurityPasswordField(
            value = password,
            onValueChange = {
                password = it
                onEdit()
            },
            label = stringResource(
                when {
                    isRestore && model.hasLinkedAccountPasswordBackup ->
                        R.string.security_current_login_password_label
                    isRestore -> R.string.security_cloud_password_label
                    panel == SecurityPanel.Login -> R.string.security_new_password_label
                    else -> R.string.security_new_cloud_password_label
                },
            ),
            enabled = !isBusy,
            testTag = "security-password",
            imeAction = if (isRestore) ImeAction.Done else ImeAction.Next,
            onDone = submit,
        )

        if (!isRestore) {
            SecurityPasswordField(
                value = confirmation,
                onValueChange = {
                    confirmation = it
                    onEdit()
                },
                label = stringResource(
                    if (panel == SecurityPanel.Cloud) {
                        R.string.security_confirm_cloud_password_label
                    } else {
                        R.string.security_confirm_password_label
                    },
                ),
                enabled = !isBusy,
                testTag = "security-confirm",
                imeAction = ImeAction.Done,
                onDone = submit,
            )
            // Outside Cloud, the minimum-length error string is reused as a standing hint; both
            // strings get MIN_PASSWORD_LENGTH as their argument.
            Text(
                text = stringResource(
                    if (panel == SecurityPanel.Cloud) {
                        R.string.security_cloud_password_hint
                    } else {
                        R.string.security_min_chars_error
                    },
                    MIN_PASSWORD_LENGTH,
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // An error from the caller's action takes priority over local validation. The Polite live
        // region lets screen readers announce the message when it changes.
        val visibleError = actionError ?: validationError
        if (visibleError != null) {
            Text(
                text = visibleError,
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // The label depends on the panel first; within Login, it then depends on whether a
        // password already exists.
        SecurityActionButton(
            text = stringResource(
                when {
                    isRestore -> R.string.security_restore_key_label
                    panel == SecurityPanel.Cloud -> R.string.security_save_cloud_password
                    model.hasPassword -> R.string.security_change_password_button
                    else -> R.string.security_add_password
                },
            ),
            onClick = submit,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("security-submit"),
            enabled = canSubmit,
            loading = isBusy,
        )
    }
}

/**
 * Wraps ElsalorTextField with a password keyboard. Done runs onDone, which does nothing by
 * default, and Next moves focus to the next field.
 */
@Composable
private fun SecurityPasswordField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    enabled: Boolean,
    testTag: String,
    imeAction: ImeAction,
    onDone: () -> Unit = {},
) {
    // Each field remembers its own visibility, so revealing one field leaves the others masked;
    // all fields start hidden.
    var visible by remember { mutableStateOf(false) }
    val focusManager = LocalFocusManager.current
    ElsalorTextField(
        value = value,
        onValueChange = onValueChange,
        enabled = enabled,
        modifier = Modifier
            .fillMaxWidth()
            .testTag(testTag),
        label = label,
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Password,
            imeAction = imeAction,
        ),
        keyboardActions = KeyboardActions(
            onDone = { onDone() },
            onNext = { focusManager.moveFocus(FocusDirection.Next) },
        ),
        visualTransformation = if (visible) {
            VisualTransformation.None
        } else {
            PasswordVisualTransformation()
        },
        trailingIcon = {
            IconButton(
                onClick = { visible = !visible },
                enabled = enabled,
            ) {
                // The icon shows the action a tap will take: VisibilityOff while the text is
                // shown. The toggle is disabled along with the field.
                Icon(
                    imageVector = if (visible) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                    contentDescription = stringResource(
                        if (visible) R.string.security_hide_password else R.string.security_show_password,
                    ),
                )
            }
        },
    )
}
