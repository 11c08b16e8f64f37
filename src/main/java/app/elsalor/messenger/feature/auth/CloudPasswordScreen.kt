/*
 * Shows a centered card where the user unlocks, sets up or retries a cloud password, depending on
 * `mode`. The typed text, confirmation, visibility toggle and local error are held here and reset
 * whenever `mode` changes. One shared `submit` lambda is used by both keyboard Done actions and
 * the primary button; it validates locally and calls `onSubmit` only when validation passes. The
 * caller owns `isSubmitting` and `errorMessage`. While submitting, every input and button is
 * disabled. A local validation error hides the caller's message in the single error banner.
 */
package app.elsalor.messenger.feature.auth

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import app.elsalor.messenger.core.designsystem.component.ElsalorButton
import app.elsalor.messenger.core.designsystem.component.ElsalorButtonSize
import app.elsalor.messenger.core.designsystem.component.ElsalorButtonVariant
import app.elsalor.messenger.core.designsystem.component.ElsalorTextField

@Composable
fun CloudPasswordScreen(
    mode: CloudPasswordMode,
    legacyBackup: Boolean,
    isSubmitting: Boolean,
    errorMessage: String?,
    onSubmit: (String) -> Unit,
    onLogout: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keying on `mode` drops the typed password, confirmation, visibility and local error when the
    // mode switches, so text from Setup never carries into Unlock.
    var password by remember(mode) { mutableStateOf("") }
    var confirm by remember(mode) { mutableStateOf("") }
    var passwordVisible by remember(mode) { mutableStateOf(false) }
    var localError by remember(mode) { mutableStateOf<String?>(null) }
    // The messages are resolved here because `stringResource` is composable and cannot be called
    // inside the plain `submit` lambda below.
    val requiredError = stringResource(R.string.cloud_password_required)
    val minLengthError = stringResource(R.string.cloud_password_min_length)
    val noMatchError = stringResource(R.string.cloud_password_no_match)
    // The `isSubmitting` guard stops a second `onSubmit` while one is in flight, for example from
    // a repeated keyboard Done.
    val submit = {
        if (!isSubmitting) {
            // The first matching branch wins. In Setup, an empty password yields the required
            // message, not the length one. "ab" with confirmation "xy" yields the length message,
            // not the mismatch. Unavailable skips every check.
            localError = when {
                mode != CloudPasswordMode.Unavailable && password.isEmpty() ->
                    requiredError
                // The length is counted in `String.length` characters: "abc" (3) is rejected and
                // "abcd" (4) passes. Unlock has no minimum.
                mode == CloudPasswordMode.Setup && password.length < 4 ->
                    minLengthError
                mode == CloudPasswordMode.Setup && password != confirm ->
                    noMatchError
                else -> null
            }
            // This reads the value just assigned. In Unavailable no password field is shown, so
            // the password stays "" and a retry calls `onSubmit("")`.
            if (localError == null) onSubmit(password)
        }
    }
    val scheme = MaterialTheme.colorScheme
    // `BoxWithConstraints` supplies `maxHeight`, which the column below uses as its minimum
    // height.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(scheme.background)
            .background(Brush.verticalGradient(listOf(scheme.primary.copy(alpha = 0.08f), scheme.background)))
            .systemBarsPadding()
            .imePadding(),
    ) {
        // `heightIn(min = maxHeight)` comes after `verticalScroll`. The column is therefore at
        // least as tall as the viewport, so `Arrangement.Center` centers a short card. It can
        // still scroll when content is taller, for instance once `imePadding` shrinks the space.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .heightIn(min = maxHeight)
                .padding(horizontal = 20.dp, vertical = 28.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // On wide screens the card is capped at 440dp; on narrow ones it fills the width minus
            // the 20dp side padding.
            Surface(
                modifier = Modifier.widthIn(max = 440.dp).fillMaxWidth(),
                shape = RoundedCornerShape(28.dp),
                color = scheme.surface,
                border = BorderStroke(1.dp, scheme.outlineVariant),
            ) {
                Column(
                    modifier = Modifier.padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(18.dp),
                ) {
                    // The heading semantics let screen readers jump straight to the title.
                    Text(
                        text = stringResource(
                            when (mode) {
                                CloudPasswordMode.Unlock -> R.string.cloud_password_title
                                CloudPasswordMode.Setup -> R.string.cloud_password_setup_title
                                CloudPasswordMode.Unavailable -> R.string.cloud_password_unavailable_title
                            },
                        ),
                        modifier = Modifier.semantics { heading() },
                        style = MaterialTheme.typography.headlineMedium,
                        textAlign = TextAlign.Center,
                    )
                    // Branches are checked in order, so `legacyBackup` only changes the
                    // description in Unlock mode.
                    Text(
                        text = stringResource(
                            when {
                                mode == CloudPasswordMode.Unavailable -> R.string.cloud_password_unavailable_desc
                                mode == CloudPasswordMode.Setup -> R.string.cloud_password_setup_desc
                                legacyBackup -> R.string.cloud_password_legacy_desc
                                else -> R.string.cloud_password_desc
                            },
                        ),
                        color = scheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                        textAlign = TextAlign.Center,
                    )
                    // Unavailable has nothing to type, so the field is omitted and `password`
                    // keeps its reset value.
                    if (mode != CloudPasswordMode.Unavailable) ElsalorTextField(
                        value = password,
                        onValueChange = { password = it; localError = null },
                        label = stringResource(
                            when (mode) {
                            CloudPasswordMode.Setup -> R.string.cloud_password_new_label
                            else -> R.string.cloud_password_label
                            },
                        ),
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !isSubmitting,
                        visualTransformation = if (passwordVisible) VisualTransformation.None
                        else PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Password,
                            imeAction = if (mode == CloudPasswordMode.Setup) {
                                ImeAction.Next
                            } else {
                                ImeAction.Done
                            },
                        ),
                        keyboardActions = KeyboardActions(onDone = { submit() }),
                        placeholder = "••••••••",
                        trailingIcon = {
                            TextButton(
                                onClick = { passwordVisible = !passwordVisible },
                                enabled = !isSubmitting,
                            ) {
                                // The label describes the action the tap will perform, not the
                                // current state.
                                Text(
                                    stringResource(
                                        if (passwordVisible) {
                                            R.string.auth_action_hide_password
                                        } else {
                                            R.string.auth_action_show_password
                                        },
                                    ),
                                )
                            }
                        },
                    )
                    // The confirmation field is shown only in Setup and follows the same
                    // `passwordVisible` toggle. That toggle button is attached only to the first
                    // field.
                    if (mode == CloudPasswordMode.Setup) ElsalorTextField(
                        value = confirm,
                        onValueChange = { confirm = it; localError = null },
                        label = stringResource(R.string.cloud_password_confirm_label),
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !isSubmitting,
                        visualTransformation = if (passwordVisible) VisualTransformation.None
                        else PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Password,
                            imeAction = ImeAction.Done,
                        ),
                        keyboardActions = KeyboardActions(onDone = { submit() }),
                        placeholder = "••••••••",
                    )
                    // The local validation error takes precedence over the caller's
                    // `errorMessage`; the banner appears only when at least one is non-null.
                    val visibleError = localError ?: errorMessage
                    if (visibleError != null) Surface(
                        shape = RoundedCornerShape(12.dp),
                        color = scheme.errorContainer,
                    ) {
                        // The polite live region makes screen readers announce new error text
                        // without interrupting current speech.
                        Text(
                            text = visibleError,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(14.dp)
                                .semantics { liveRegion = LiveRegionMode.Polite },
                            color = scheme.onErrorContainer,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // The primary button runs the same validated `submit`. Its label follows the
                    // mode, and `loading` shows progress while the caller reports submitting.
                    ElsalorButton(
                        text = stringResource(
                            when (mode) {
                                CloudPasswordMode.Unlock -> R.string.cloud_password_restore
                                CloudPasswordMode.Setup -> R.string.cloud_password_save
                                CloudPasswordMode.Unavailable -> R.string.cloud_password_retry
                            },
                        ),
                        onClick = submit,
                        modifier = Modifier.fillMaxWidth(),
                        size = ElsalorButtonSize.Large,
                        enabled = !isSubmitting,
                        loading = isSubmitting,
                    )
                    // Logging out is also blocked while a submission is in progress, so the caller
                    // does not receive `onLogout` mid-request.
                    ElsalorButton(
                        stringResource(R.string.cloud_password_logout),
                        onLogout,
                        variant = ElsalorButtonVariant.Text,
                        enabled = !isSubmitting,
                    )
                }
            }
        }
    }
}
