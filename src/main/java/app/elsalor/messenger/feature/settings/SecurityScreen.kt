/*
 * Renders the security settings route: a login-password tile, a cloud key-backup tile with an
 * optional restore tile beneath it, an optional privacy link, an item from
 * ComposableSingletonsSecurityScreenKt when no key backup exists, and a read-only status card. A
 * single `panel` state decides which inline password form is open. `toggle` switches it, and
 * `submit` maps the open panel and the model flags to one SecurityBusyAction and its success text,
 * then runs the matching suspend action in the screen's coroutine scope. `busy` gates both
 * `toggle` and `submit`, so only one request runs and the open panel cannot change while it is in
 * flight. `actionError` holds the last failure message until the user edits, toggles or submits
 * again.
 */
package app.elsalor.messenger.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PrivacyTip
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.elsalor.messenger.core.designsystem.component.ElsalorButton
import app.elsalor.messenger.core.designsystem.component.ElsalorButtonSize
import app.elsalor.messenger.core.designsystem.component.ElsalorTopBar
import kotlinx.coroutines.launch

/**
 * Login password, cloud key backup and key restore. One panel is open at a time; its form submits
 * through the matching action, and a success closes the panel and shows a snackbar.
 */
@Composable
fun SecurityScreen(
    model: SecurityUiModel,
    onBack: () -> Unit,
    onSetAccountPassword: suspend (String) -> SecurityActionResult,
    onChangePassword: suspend (String, String) -> SecurityActionResult,
    onSaveCloudBackupPassword: suspend (String, String) -> SecurityActionResult,
    onRestoreE2eeBackup: suspend (String) -> SecurityActionResult,
    snackbarHostState: SnackbarHostState,
    modifier: Modifier = Modifier,
    onOpenPrivacy: (() -> Unit)? = null,
) {
    // Coroutines launched here are cancelled when SecurityScreen leaves the composition; the
    // finally block in submit still runs in that case.
    val scope = rememberCoroutineScope()
    // Null means every form is closed. Because one variable holds the open panel, opening one form
    // implicitly closes any other.
    var panel by remember { mutableStateOf<SecurityPanel?>(null) }
    // Non-null while a submit coroutine runs. It makes toggle and submit return early and is
    // passed to the form as isBusy.
    var busy by remember { mutableStateOf<SecurityBusyAction?>(null) }
    // Shown inside the open form. It is cleared when a submit starts, when the user edits a field,
    // and on every toggle.
    var actionError by remember { mutableStateOf<String?>(null) }
    // These strings are resolved here during composition because stringResource is composable and
    // cannot be called from inside the coroutine that submit launches.
    val passwordAdded = stringResource(R.string.security_password_added_toast)
    val passwordChanged = stringResource(R.string.security_password_changed_toast)
    val cloudCreated = stringResource(R.string.security_cloud_password_created_toast)
    val cloudUpdated = stringResource(R.string.security_cloud_password_updated_toast)
    val keyRestored = stringResource(R.string.security_e2ee_key_restored_toast)

    // `unlock` is the form's second value. Change-password receives it as-is, possibly null. Cloud
    // backup receives it with null turned into an empty string. Set-password and restore ignore
    // it.
    fun submit(open: SecurityPanel, password: String, unlock: String?) {
        // A second tap while a request is in flight is dropped.
        if (busy != null) return
        // The model flags are read at submit time. For example, Login with hasPassword true gives
        // ChangePassword with the "changed" toast, and with false gives SetPassword with the
        // "added" toast. The else branch covers Cloud and any other panel, picking the "updated"
        // toast when a key backup already exists and "created" otherwise.
        val (action, success) = when (open) {
            SecurityPanel.Login -> if (model.hasPassword) SecurityBusyAction.ChangePassword to passwordChanged else SecurityBusyAction.SetPassword to passwordAdded
            SecurityPanel.Restore -> SecurityBusyAction.RestoreBackup to keyRestored
            else -> SecurityBusyAction.SaveCloudBackup to if (model.hasKeyBackup) cloudUpdated else cloudCreated
        }
        // Both writes happen synchronously, before launch, so a second submit in the same frame
        // already sees busy and returns.
        busy = action
        actionError = null
        scope.launch {
            try {
                // This switches on the local `action` rather than on `busy`, so the branch stays
                // fixed while `busy` changes.
                val result = when (action) {
                    SecurityBusyAction.SetPassword -> setAccountPassword(onSetAccountPassword, password)
                    SecurityBusyAction.ChangePassword -> changePassword(onChangePassword, unlock, password)
                    SecurityBusyAction.SaveCloudBackup -> saveCloudBackupPassword(onSaveCloudBackupPassword, password, unlock.orEmpty())
                    SecurityBusyAction.RestoreBackup -> restoreE2eeBackup(onRestoreE2eeBackup, password)
                }
                when (result) {
                    // On success the panel closes. showSnackbar suspends until the snackbar is
                    // dismissed, so it runs in its own launch, which lets the finally block clear
                    // busy right away.
                    SecurityActionResult.Success -> {
                        panel = null
                        scope.launch { snackbarHostState.showSnackbar(success) }
                    }
                    is SecurityActionResult.Failure -> actionError = result.message
                }
            } finally {
                // This runs after success, failure, an exception or cancellation, so the form
                // never stays locked; an exception still propagates after it.
                busy = null
            }
        }
    }

    // Draws the form only under the tile whose panel is open. onSubmit captures `open`, so the
    // submit targets the form the user actually typed in.
    @Composable
    fun PanelForm(open: SecurityPanel) {
        if (panel == open) {
            Column(Modifier.padding(16.dp)) {
                SecurityPasswordForm(
                    panel = open,
                    model = model,
                    isBusy = busy != null,
                    actionError = actionError,
                    onEdit = { actionError = null },
                    onSubmit = { password, unlock -> submit(open, password, unlock) },
                )
            }
        }
    }

    // Ignored while busy. Tapping the open tile closes it; tapping another tile switches to that
    // one. The error is cleared so a stale message does not show in the newly opened form.
    fun toggle(open: SecurityPanel) {
        if (busy != null) return
        actionError = null
        panel = if (panel == open) null else open
    }

    // A Box is used so the SnackbarHost can overlay the bottom of the list.
    Box(modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            ElsalorTopBar(
                title = stringResource(R.string.security_title),
                navigationIcon = { IconButton(onClick = onBack, content = SecurityScreenSingletons.backIcon) },
            )
            // weight(1f) gives the list all the height left under the top bar.
            LazyColumn(
                Modifier.weight(1f),
                contentPadding = PaddingValues(bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // hasPassword picks the title and the value shown here, and submit uses the same
                // flag to choose between setting and changing the password.
                item {
                    SettingsSectionLabel(stringResource(R.string.security_section_login_password))
                    SettingsTileCard {
                        SettingsTileRow(
                            title = stringResource(if (model.hasPassword) R.string.security_change_password else R.string.security_set_password_label),
                            subtitle = stringResource(R.string.security_section_login_password_body),
                            value = stringResource(if (model.hasPassword) R.string.security_login_set else R.string.security_login_unset),
                            imageVector = Icons.Default.Lock,
                            accentColor = Color(0xFF3B82F6),
                            onClick = { toggle(SecurityPanel.Login) },
                        )
                        PanelForm(SecurityPanel.Login)
                    }
                }
                // hasKeyBackup switches the title and value between the create and update wording,
                // matching the toast that submit picks. The subtitle depends on
                // hasLinkedAccountPasswordBackup.
                item {
                    SettingsSectionLabel(stringResource(R.string.security_section_cloud_e2ee))
                    SettingsTileCard {
                        SettingsTileRow(
                            title = stringResource(if (model.hasKeyBackup) R.string.security_update_cloud_password else R.string.security_create_cloud_password),
                            subtitle = stringResource(if (model.hasLinkedAccountPasswordBackup) R.string.security_backup_linked_to_login else R.string.security_section_cloud_e2ee_body),
                            value = stringResource(if (model.hasKeyBackup) R.string.security_backup_created else R.string.security_backup_not_created),
                            imageVector = Icons.Default.CloudUpload,
                            accentColor = Color(0xFF14B8A6),
                            onClick = { toggle(SecurityPanel.Cloud) },
                        )
                        PanelForm(SecurityPanel.Cloud)
                        // Restoring is offered when a backup exists and this device lacks the key.
                        if (model.hasKeyBackup && !model.hasLocalE2eePrivateKey) {
                            SettingsTileDivider()
                            SettingsTileRow(
                                title = stringResource(R.string.security_restore_key_from_backup),
                                subtitle = stringResource(R.string.security_restore_body),
                                imageVector = Icons.Default.Restore,
                                accentColor = Color(0xFFF59E0B),
                                onClick = { toggle(SecurityPanel.Restore) },
                            )
                            // The restore form lives inside the cloud card, under its own row, and
                            // exists only while the condition above holds.
                            PanelForm(SecurityPanel.Restore)
                        }
                    }
                }
                // The privacy card is added only when the caller supplies a callback.
                if (onOpenPrivacy != null) {
                    item {
                        SettingsTileCard {
                            SettingsTileRow(
                                title = stringResource(R.string.account_privacy),
                                imageVector = Icons.Default.PrivacyTip,
                                accentColor = Color(0xFF8B5CF6),
                                onClick = onOpenPrivacy,
                                showChevron = true,
                            )
                        }
                    }
                }
                // This extra item is added only when no key backup exists.
                if (!model.hasKeyBackup) item(content = ComposableSingletonsSecurityScreenKt.noRecoveryNoticeItem)
                // Status rows have no onClick; they only report the model's key flags and the
                // email.
                item {
                    SettingsSectionLabel(stringResource(R.string.security_status))
                    SettingsTileCard {
                        SettingsTileRow(
                            title = stringResource(R.string.security_public_key),
                            value = stringResource(if (model.hasE2eePublicKey) R.string.security_public_key_active else R.string.security_public_key_not_configured),
                            imageVector = Icons.Default.Key,
                            accentColor = Color(0xFF8B5CF6),
                        )
                        SettingsTileDivider()
                        SettingsTileRow(
                            title = stringResource(R.string.security_device_key),
                            value = stringResource(if (model.hasLocalE2eePrivateKey) R.string.security_device_key_available else R.string.security_device_key_missing),
                            imageVector = Icons.Default.Key,
                            accentColor = Color(0xFF64748B),
                        )
                        SettingsTileDivider()
                        // A null email shows a dash, and the subtitle switches to the matching
                        // help text.
                        SettingsTileRow(
                            title = stringResource(R.string.security_email_label),
                            value = model.email ?: "—",
                            subtitle = stringResource(if (model.email != null) R.string.security_with_email_help else R.string.security_no_email_help),
                        )
                    }
                }
            }
        }
        // Declared after the Column, so it draws on top of the list, aligned to the bottom centre.
        SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter))
    }
}

/** A warning card with a title and body, used as a list item. */
@Composable
fun SecurityNotice(title: String, body: String) {
    // The title uses the theme's error colour and the body uses onSurfaceVariant, spaced 6 dp
    // apart inside 16 dp padding.
    SettingsTileCard {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(title, style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.error)
            Text(body, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * Wraps ElsalorButton with size fixed to Large and forwards the enabled and loading flags.
 */
@Composable
fun SecurityActionButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
) {
    ElsalorButton(text = text, onClick = onClick, modifier = modifier, size = ElsalorButtonSize.Large, enabled = enabled, loading = loading)
}
