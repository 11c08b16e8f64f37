/*
 * Builds the notification settings screen from three sources. Whether Android allows this app's
 * notifications is read through NotificationManagerCompat on entry and on every resume, and that
 * row opens the system notification page for the app. Account alert toggles render from the passed
 * AccountPolicy and send each change as a Toggle through the suspend onPolicyChange, launched in
 * this screen's coroutine scope. The device switches render from SettingsUiModel and only forward
 * to the caller's callbacks, so their state lives with the caller.
 */
package app.elsalor.messenger.feature.settings

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.compose.LifecycleResumeEffect
import app.elsalor.messenger.core.common.model.AccountPolicy
import app.elsalor.messenger.core.common.model.AccountPolicyChange
import app.elsalor.messenger.core.common.model.AccountToggle
import app.elsalor.messenger.core.designsystem.component.ElsalorTopBar
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Notifications: whether Android lets the app post (re-read on every resume), the account's alert
 * toggles (sent as policy changes) and this device's sound, vibration and preview switches.
 */
@Composable
fun NotificationsSettingsScreen(
    model: SettingsUiModel,
    policy: AccountPolicy?,
    policyLoading: Boolean,
    onBack: () -> Unit,
    onMessageSoundsChange: (Boolean) -> Unit,
    onVibrationChange: (Boolean) -> Unit,
    onPreviewsChange: (Boolean) -> Unit,
    onPolicyChange: suspend (AccountPolicyChange) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Initial value used before the first resume effect runs, and refreshed there on every resume.
    var allowed by remember { mutableStateOf(NotificationManagerCompat.from(context).areNotificationsEnabled()) }
    var failed by remember { mutableStateOf(false) }
    // Coming back from the system settings page picks up a changed permission.
    LifecycleResumeEffect(Unit) {
        allowed = NotificationManagerCompat.from(context).areNotificationsEnabled()
        NotificationsPauseOrDisposeResult(this)
    }
    // Clears the error before each attempt. CancellationException is rethrown, so leaving the
    // screen cancels the request without showing an error; any other exception sets failed. The
    // switch keeps no local state and moves only when the caller passes an updated policy.
    fun toggle(toggle: AccountToggle, enabled: Boolean) {
        failed = false
        scope.launch {
            try { onPolicyChange(AccountPolicyChange.Toggle(toggle, enabled)) } catch (error: CancellationException) { throw error } catch (_: Exception) { failed = true }
        }
    }

    // Nested so it can read policy, policyLoading and toggle directly. Until a policy arrives, the
    // switch shows the toggle's defaultValue and stays disabled; it is also disabled while
    // policyLoading is true.
    @Composable
    fun PolicyRow(title: Int, toggle: AccountToggle) {
        SettingsTileRow(
            title = stringResource(title),
            trailing = {
                Switch(policy?.enabled(toggle) ?: toggle.defaultValue, { toggle(toggle, it) }, enabled = policy != null && !policyLoading)
            },
        )
    }

    Column(modifier.fillMaxSize()) {
        ElsalorTopBar(
            title = stringResource(R.string.notifications_title),
            navigationIcon = { IconButton(onClick = onBack, content = SettingsScreenSingletons.notificationsBackIcon) },
        )
        // The progress bar sits between the top bar and the list while the policy loads.
        if (policyLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item {
                SettingsTileCard {
                    // runCatching drops any failure to start the system page, for example when no
                    // activity handles the intent. FLAG_ACTIVITY_NEW_TASK allows the start from a
                    // context that is not an Activity.
                    SettingsTileRow(
                        title = stringResource(R.string.notifications_push),
                        subtitle = stringResource(if (allowed) R.string.notifications_android_allowed else R.string.notifications_android_blocked),
                        value = stringResource(R.string.notifications_android_settings),
                        onClick = {
                            runCatching {
                                context.startActivity(
                                    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                        .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                                )
                            }
                        },
                    )
                }
            }
            // The error appears as its own list item above the message toggles. It stays until the
            // next toggle clears failed.
            if (failed) item { SettingsSectionLabel(stringResource(R.string.account_request_error)) }
            item {
                SettingsSectionLabel(stringResource(R.string.notifications_section_messages))
                SettingsTileCard {
                    // Each row binds a label to one AccountToggle, and the call order is the
                    // display order.
                    PolicyRow(R.string.account_dm, AccountToggle.DirectMessages)
                    SettingsTileDivider(16.dp)
                    PolicyRow(R.string.account_groups_channels, AccountToggle.Groups)
                    SettingsTileDivider(16.dp)
                    PolicyRow(R.string.account_mentions, AccountToggle.Mentions)
                    SettingsTileDivider(16.dp)
                    PolicyRow(R.string.account_reactions, AccountToggle.Reactions)
                    SettingsTileDivider(16.dp)
                    PolicyRow(R.string.account_preview, AccountToggle.ShowPreview)
                    SettingsTileDivider(16.dp)
                    PolicyRow(R.string.account_sender, AccountToggle.ShowSender)
                    SettingsTileDivider(16.dp)
                    PolicyRow(R.string.account_badge, AccountToggle.Badge)
                }
            }
            item {
                SettingsSectionLabel(stringResource(R.string.notifications_section_calls))
                SettingsTileCard {
                    PolicyRow(R.string.account_incoming_calls, AccountToggle.IncomingCalls)
                    SettingsTileDivider(16.dp)
                    PolicyRow(R.string.account_missed_calls, AccountToggle.MissedCalls)
                }
            }
            item {
                SettingsSectionLabel(stringResource(R.string.account_this_device))
                SettingsTileCard {
                    // Stateless switches: the checked value comes from the model and each change
                    // goes only to the matching callback.
                    SettingsTileRow(stringResource(R.string.notifications_message_sound), trailing = { Switch(model.messageSoundsEnabled, onMessageSoundsChange) })
                    SettingsTileDivider(16.dp)
                    SettingsTileRow(stringResource(R.string.notifications_vibration), trailing = { Switch(model.vibrationEnabled, onVibrationChange) })
                    SettingsTileDivider(16.dp)
                    SettingsTileRow(stringResource(R.string.notifications_message_preview), trailing = { Switch(model.notificationPreviewsEnabled, onPreviewsChange) })
                }
            }
        }
    }
}
