/*
 * Renders the login and sign-up card as a stateless Compose screen: every field value is read from
 * an AuthUiState and every edit or action is sent out through a callback, so the caller owns all
 * auth data. The mode picks which titles, fields and primary button label appear. One busy flag,
 * built from the two submitting flags, disables the inputs and buttons on the main card. A Google
 * username dialog is drawn over the card whenever the state asks for it, and its controls check
 * only isSubmitting. The file also supplies plain loading and retry cards that show a caller-given
 * title and message.
 */
package app.elsalor.messenger.feature.auth

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import app.elsalor.messenger.core.designsystem.component.ElsalorButton
import app.elsalor.messenger.core.designsystem.component.ElsalorButtonSize
import app.elsalor.messenger.core.designsystem.component.ElsalorButtonVariant
import app.elsalor.messenger.core.designsystem.component.ElsalorTextField

/**
 * The composable stores no field text itself. The caller must send updated state back after each
 * callback, or typing shows nothing. onGoogleSignIn receives the current Context so the caller can
 * start the Google flow from it.
 */
@Composable
fun AuthScreen(
    state: AuthUiState,
    onModeChange: (AuthMode) -> Unit,
    onUsernameChange: (String) -> Unit,
    onDisplayNameChange: (String) -> Unit,
    onEmailChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onSubmit: () -> Unit,
    onGoogleSignIn: (Context) -> Unit,
    onGoogleUsernameChange: (String) -> Unit,
    onGoogleUsernameSubmit: () -> Unit,
    onGoogleUsernameDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Password visibility is the only state kept here. rememberSaveable keeps it through
    // configuration changes such as rotation. It is not part of AuthUiState, so the caller cannot
    // see or reset it.
    var passwordVisible by rememberSaveable { mutableStateOf(false) }
    val isSignUp = state.mode == AuthMode.SignUp
    // True while either flow is in flight. For example, while a Google sign-in is running, the
    // mode switcher, text fields, password toggle and both sign-in buttons are all disabled, which
    // blocks a second request from this card.
    val isBusy = state.isSubmitting || state.isGoogleSubmitting
    // This is whatever Context LocalContext supplies at composition time. It is captured here and
    // passed to onGoogleSignIn when the Google button is clicked.
    val activity = LocalContext.current

    Card(
        modifier = modifier,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(
                    if (isSignUp) {
                        R.string.auth_title_sign_up
                    } else {
                        R.string.auth_title_login
                    },
                ),
                style = MaterialTheme.typography.headlineMedium,
            )
            Text(
                text = stringResource(
                    if (isSignUp) {
                        R.string.auth_subtitle_sign_up
                    } else {
                        R.string.auth_subtitle_login
                    },
                ),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            // The switcher is disabled while busy, so the mode cannot change under a pending
            // request.
            AuthModeSwitcher(
                mode = state.mode,
                onModeChange = onModeChange,
                enabled = !isBusy,
            )

            // Info and error banners are independent. Each shows only when its message is
            // non-null, and both can appear together with info above error.
            state.infoMessage?.let { infoMessage ->
                AuthMessage(
                    message = infoMessage,
                    containerColor = MaterialTheme.colorScheme.secondaryContainer,
                    contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
                )
            }

            state.errorMessage?.let { errorMessage ->
                AuthMessage(
                    message = errorMessage,
                    containerColor = MaterialTheme.colorScheme.errorContainer,
                    contentColor = MaterialTheme.colorScheme.onErrorContainer,
                )
            }

            // The username field appears in both modes. Its Next action only moves focus; it never
            // submits.
            ElsalorTextField(
                value = state.username,
                onValueChange = onUsernameChange,
                modifier = Modifier.fillMaxWidth(),
                placeholder = stringResource(R.string.auth_hint_username),
                label = stringResource(R.string.auth_field_username),
                enabled = !isBusy,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Text,
                    imeAction = ImeAction.Next,
                ),
            )

            // Display name and email appear only in sign-up mode. In login mode their values stay
            // in state untouched, because this composable never clears them.
            if (isSignUp) {
                ElsalorTextField(
                    value = state.displayName,
                    onValueChange = onDisplayNameChange,
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = stringResource(R.string.auth_hint_display_name),
                    label = stringResource(R.string.auth_field_display_name),
                    enabled = !isBusy,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Text,
                        imeAction = ImeAction.Next,
                    ),
                )

                ElsalorTextField(
                    value = state.email,
                    onValueChange = onEmailChange,
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = stringResource(R.string.auth_hint_email),
                    label = stringResource(R.string.auth_field_email),
                    enabled = !isBusy,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Email,
                        imeAction = ImeAction.Next,
                    ),
                )
            }

            // The Done action on the keyboard calls onSubmit, the same callback as the primary
            // button. Pressing Enter therefore submits whichever mode is active.
            ElsalorTextField(
                value = state.password,
                onValueChange = onPasswordChange,
                modifier = Modifier.fillMaxWidth(),
                placeholder = if (passwordVisible) {
                    stringResource(R.string.auth_field_password)
                } else {
                    stringResource(R.string.auth_password_hidden_placeholder)
                },
                label = stringResource(R.string.auth_field_password),
                enabled = !isBusy,
                singleLine = true,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Password,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(onDone = { onSubmit() }),
                visualTransformation = if (passwordVisible) {
                    VisualTransformation.None
                } else {
                    PasswordVisualTransformation()
                },
                trailingIcon = {
                    ElsalorButton(
                        text = stringResource(
                            if (passwordVisible) {
                                R.string.auth_action_hide_password
                            } else {
                                R.string.auth_action_show_password
                            },
                        ),
                        onClick = { passwordVisible = !passwordVisible },
                        variant = ElsalorButtonVariant.Text,
                        size = ElsalorButtonSize.Small,
                        enabled = !isBusy,
                    )
                },
            )

            // The label follows the mode, but the callback is always onSubmit, so the caller
            // decides between login and sign-up. loading follows isSubmitting only. During a
            // Google sign-in this button is disabled but shows no spinner.
            ElsalorButton(
                text = stringResource(
                    if (isSignUp) {
                        R.string.auth_action_create_account
                    } else {
                        R.string.auth_action_login
                    },
                ),
                onClick = onSubmit,
                modifier = Modifier.fillMaxWidth(),
                variant = ElsalorButtonVariant.Primary,
                size = ElsalorButtonSize.Large,
                enabled = !isBusy,
                loading = state.isSubmitting,
            )

            // Separates the credential form from the Google option.
            GoogleSignInDivider()

            // A fixed 56dp height is set here because this is a plain OutlinedButton, not a sized
            // ElsalorButton.
            OutlinedButton(
                onClick = { onGoogleSignIn(activity) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp),
                enabled = !isBusy,
            ) {
                Text(
                    text = stringResource(R.string.auth_action_login_google),
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
    }

    // The dialog sits outside the Card, so it overlays the whole screen. Its visibility is set by
    // the state flag alone, so closing it depends on the caller clearing
    // googleUsernameDialogVisible.
    if (state.googleUsernameDialogVisible) {
        // Back presses and outside taps are ignored while isSubmitting is true, so a pending
        // username submit cannot be abandoned that way. isGoogleSubmitting plays no part in any of
        // the dialog's checks.
        AlertDialog(
            onDismissRequest = {
                if (!state.isSubmitting) onGoogleUsernameDismiss()
            },
            title = { Text(stringResource(R.string.auth_google_username_title)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(
                        text = stringResource(R.string.auth_google_username_message),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // The Done key calls onGoogleUsernameSubmit, the same callback as the Continue
                    // button, so both paths must be handled the same way.
                    ElsalorTextField(
                        value = state.googleUsername,
                        onValueChange = onGoogleUsernameChange,
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = stringResource(R.string.auth_hint_username),
                        label = stringResource(R.string.auth_field_username),
                        enabled = !state.isSubmitting,
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Text,
                            imeAction = ImeAction.Done,
                        ),
                        keyboardActions = KeyboardActions(
                            onDone = { onGoogleUsernameSubmit() },
                        ),
                    )
                    // Errors for the chosen username show inside the dialog, separate from the
                    // card's own errorMessage banner.
                    state.googleUsernameErrorMessage?.let { errorMessage ->
                        Text(
                            text = errorMessage,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = onGoogleUsernameSubmit,
                    enabled = !state.isSubmitting,
                ) {
                    Text(stringResource(R.string.auth_action_continue))
                }
            },
            dismissButton = {
                TextButton(
                    onClick = onGoogleUsernameDismiss,
                    enabled = !state.isSubmitting,
                ) {
                    Text(stringResource(R.string.auth_action_cancel))
                }
            },
        )
    }
}

/**
 * Two equal tabs, where the active mode's button is Primary and the other is Ghost. Clicking the
 * tab already selected still calls onModeChange with the same mode, so the caller has to treat
 * that as a no-op if needed.
 */
@Composable
private fun AuthModeSwitcher(
    mode: AuthMode,
    onModeChange: (AuthMode) -> Unit,
    enabled: Boolean,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // weight(1f) on both buttons splits the row width evenly after the 8dp gap.
        ElsalorButton(
            text = stringResource(R.string.auth_tab_login),
            onClick = { onModeChange(AuthMode.Login) },
            modifier = Modifier.weight(1f),
            variant = if (mode == AuthMode.Login) {
                ElsalorButtonVariant.Primary
            } else {
                ElsalorButtonVariant.Ghost
            },
            enabled = enabled,
        )
        ElsalorButton(
            text = stringResource(R.string.auth_tab_sign_up),
            onClick = { onModeChange(AuthMode.SignUp) },
            modifier = Modifier.weight(1f),
            variant = if (mode == AuthMode.SignUp) {
                ElsalorButtonVariant.Primary
            } else {
                ElsalorButtonVariant.Ghost
            },
            enabled = enabled,
        )
    }
}

/**
 * A shared banner for both info and error text. The caller passes the colors, so one layout serves
 * both cases. contentColor on the Surface sets the text color, because the Text sets no color of
 * its own.
 */
@Composable
private fun AuthMessage(
    message: String,
    containerColor: Color,
    contentColor: Color,
) {
    Surface(
        shape = MaterialTheme.shapes.medium,
        color = containerColor,
        contentColor = contentColor,
    ) {
        Text(
            text = message,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 14.dp),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * The two dividers both have weight 1, so they split the space left beside the text equally. This
 * keeps the label centered at any width.
 */
@Composable
private fun GoogleSignInDivider() {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        HorizontalDivider(modifier = Modifier.weight(1f))
        Text(
            text = stringResource(R.string.auth_divider_or),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        HorizontalDivider(modifier = Modifier.weight(1f))
    }
}

/**
 * A loading card with only a title, a message and a progress bar. It has no buttons, so the caller
 * must swap it out when the work ends.
 */
@Composable
fun AuthLoadingCard(
    title: String,
    message: String,
    modifier: Modifier = Modifier,
) {
    Card(modifier = modifier) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = title,
                style = MaterialTheme.typography.headlineSmall,
            )
            Text(
                text = message,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // No progress value is passed, so the bar is indeterminate and never shows a
            // percentage.
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
    }
}

/**
 * A retry card. Retry is a full-width Large button in the default variant, and use-another-account
 * is a Ghost Medium button. Neither has an enabled or loading flag, so every tap calls its
 * callback, even if a retry is already running.
 */
@Composable
fun AuthRetryCard(
    title: String,
    message: String,
    onRetry: () -> Unit,
    onUseAnotherAccount: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Card(modifier = modifier) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = title,
                style = MaterialTheme.typography.headlineSmall,
            )
            Text(
                text = message,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Retry is listed first with the larger size, giving it more weight than the
            // alternative below it.
            ElsalorButton(
                text = stringResource(R.string.auth_action_retry),
                onClick = onRetry,
                modifier = Modifier.fillMaxWidth(),
                size = ElsalorButtonSize.Large,
            )
            ElsalorButton(
                text = stringResource(R.string.auth_action_use_another_account),
                onClick = onUseAnotherAccount,
                modifier = Modifier.fillMaxWidth(),
                variant = ElsalorButtonVariant.Ghost,
                size = ElsalorButtonSize.Medium,
            )
        }
    }
}
