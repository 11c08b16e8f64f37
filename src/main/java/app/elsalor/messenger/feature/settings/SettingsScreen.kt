/*
 * Builds the main settings tab. SettingsScreen switches on a saveable page string. "about" and
 * "help" render AboutScreen and HelpScreen in place, and a BackHandler returns to "root". Any
 * other value draws the top bar plus, depending on SettingsUiState, a loading column, an error
 * column with retry, or SettingsContent. SettingsContent lays out the profile card, navigation
 * tiles that only invoke the supplied callbacks, about and help tiles that just change the page,
 * optional call, update and debug items, and a logout button. AboutScreen reads the licence text
 * once and lists it line by line.
 */
package app.elsalor.messenger.feature.settings

import android.content.Intent
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Help
import androidx.compose.material.icons.filled.Accessibility
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.PrivacyTip
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.elsalor.messenger.core.designsystem.component.ElsalorAvatar
import app.elsalor.messenger.core.designsystem.component.ElsalorAvatarSize
import app.elsalor.messenger.core.designsystem.component.ElsalorButton
import app.elsalor.messenger.core.designsystem.component.ElsalorButtonSize
import app.elsalor.messenger.core.designsystem.component.ElsalorButtonVariant
import app.elsalor.messenger.core.designsystem.component.ElsalorTopBar

/**
 * The settings tab: profile card, the sections that open their own routes, about and help (shown
 * in place), and log out. onReturnToCall is non-null only while a call runs in the background.
 */
@Composable
fun SettingsScreen(
    state: SettingsUiState,
    onOpenProfile: () -> Unit,
    onOpenNotifications: () -> Unit,
    onOpenSecurity: () -> Unit,
    onOpenPrivacy: () -> Unit,
    onOpenSessions: () -> Unit,
    onOpenFiles: () -> Unit,
    onOpenAppearance: () -> Unit,
    onOpenLanguage: () -> Unit,
    onOpenCacheSettings: () -> Unit,
    onLogout: () -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
    onReturnToCall: (() -> Unit)? = null,
    updateItem: (@Composable LazyItemScope.() -> Unit)? = null,
) {
    // "root", "about" or "help"; the two info pages live inside this route.
    var page by rememberSaveable { mutableStateOf("root") }
    // Enabled only away from "root", so on the root page the system back press goes to whatever
    // handles it above this screen. Because page is saved with rememberSaveable, the open info
    // page survives configuration changes.
    BackHandler(enabled = page != "root") { page = "root" }
    // Any value other than "about" or "help", including "root", falls through to the else branch.
    when (page) {
        "about" -> AboutScreen(onBack = { page = "root" }, modifier = modifier)
        "help" -> HelpScreen(onBack = { page = "root" }, modifier = modifier)
        else -> Column(modifier.fillMaxSize()) {
            ElsalorTopBar(title = stringResource(R.string.settings_title))
            // The top bar is drawn for all three states; only the body below it changes.
            when (state) {
                SettingsUiState.Loading -> Column(
                    Modifier.fillMaxSize().padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // SettingsScreenSingletons.loadingIndicator is used here as the spinner above
                    // the two loading texts.
                    SettingsScreenSingletons.loadingIndicator()
                    Text(stringResource(R.string.settings_loading_title), style = MaterialTheme.typography.titleMedium)
                    Text(stringResource(R.string.settings_loading_message), color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                is SettingsUiState.Error -> Column(
                    Modifier.fillMaxSize().padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The error state carries its own title and message. Retry only calls onRetry;
                    // this screen keeps no retry state of its own.
                    Text(state.title, style = MaterialTheme.typography.titleMedium)
                    Text(state.message, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    ElsalorButton(text = stringResource(R.string.account_retry), onClick = onRetry)
                }
                is SettingsUiState.Content -> SettingsContent(
                    model = state.model,
                    onOpenProfile = onOpenProfile,
                    onOpenNotifications = onOpenNotifications,
                    onOpenSecurity = onOpenSecurity,
                    onOpenPrivacy = onOpenPrivacy,
                    onOpenSessions = onOpenSessions,
                    onOpenFiles = onOpenFiles,
                    onOpenAppearance = onOpenAppearance,
                    onOpenLanguage = onOpenLanguage,
                    onOpenCacheSettings = onOpenCacheSettings,
                    onOpenAbout = { page = "about" },
                    onOpenHelp = { page = "help" },
                    onLogout = onLogout,
                    onReturnToCall = onReturnToCall,
                    updateItem = updateItem,
                )
            }
        }
    }
}

@Composable
private fun SettingsContent(
    model: SettingsUiModel,
    onOpenProfile: () -> Unit,
    onOpenNotifications: () -> Unit,
    onOpenSecurity: () -> Unit,
    onOpenPrivacy: () -> Unit,
    onOpenSessions: () -> Unit,
    onOpenFiles: () -> Unit,
    onOpenAppearance: () -> Unit,
    onOpenLanguage: () -> Unit,
    onOpenCacheSettings: () -> Unit,
    onOpenAbout: () -> Unit,
    onOpenHelp: () -> Unit,
    onLogout: () -> Unit,
    onReturnToCall: (() -> Unit)?,
    updateItem: (@Composable LazyItemScope.() -> Unit)?,
) {
    val context = LocalContext.current
    // The value is read once and kept while SettingsContent stays in composition, so recomposition
    // does not read it again.
    val language = remember { LanguagePreferences.language(context) }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(top = 8.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item {
            SettingsTileCard {
                Row(
                    Modifier.fillMaxWidth().clickable(onClick = onOpenProfile).padding(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A blank URL such as "" or "  " becomes null, so the avatar gets no image
                    // URL.
                    ElsalorAvatar(name = model.displayName, size = ElsalorAvatarSize.Large, imageUrl = model.avatarUrl.ifBlank { null })
                    Column(Modifier.weight(1f)) {
                        Text(model.displayName, style = MaterialTheme.typography.titleMedium)
                        // The username is shown with an "@" prefix.
                        Text("@${model.username}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                        // The email line appears only when the model has one.
                        model.email?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
                    }
                    SettingsChevron()
                }
            }
        }
        // The tile appears only while the caller passes a return-to-call callback.
        if (onReturnToCall != null) {
            item {
                SettingsTileCard {
                    SettingsTileRow(
                        title = stringResource(R.string.settings_return_to_call),
                        imageVector = Icons.Default.Call,
                        accentColor = Color(0xFF22C55E),
                        onClick = onReturnToCall,
                        showChevron = true,
                    )
                }
            }
        }
        // Each of these rows only forwards its callback. The about and help rows further down are
        // the only ones handled inside this screen.
        item {
            SettingsTileCard {
                SettingsTileRow(stringResource(R.string.settings_section_notifications), imageVector = Icons.Default.Notifications, accentColor = Color(0xFFEF4444), onClick = onOpenNotifications, showChevron = true)
                SettingsTileDivider()
                SettingsTileRow(stringResource(R.string.settings_section_security), imageVector = Icons.Default.Lock, accentColor = Color(0xFF3B82F6), onClick = onOpenSecurity, showChevron = true)
                SettingsTileDivider()
                SettingsTileRow(stringResource(R.string.account_privacy), imageVector = Icons.Default.PrivacyTip, accentColor = Color(0xFF8B5CF6), onClick = onOpenPrivacy, showChevron = true)
                SettingsTileDivider()
                SettingsTileRow(stringResource(R.string.management_sessions), imageVector = Icons.Default.Devices, accentColor = Color(0xFFF97316), onClick = onOpenSessions, showChevron = true)
                SettingsTileDivider()
                SettingsTileRow(stringResource(R.string.management_files), imageVector = Icons.Default.Folder, accentColor = Color(0xFF0EA5E9), onClick = onOpenFiles, showChevron = true)
            }
        }
        item {
            SettingsTileCard {
                SettingsTileRow(stringResource(R.string.settings_section_appearance), imageVector = Icons.Default.Palette, accentColor = Color(0xFFEC4899), onClick = onOpenAppearance, showChevron = true)
                SettingsTileDivider()
                // AppLanguage.System shows the generic default label. Any other language shows its
                // own nativeNameRes string.
                SettingsTileRow(
                    stringResource(R.string.settings_section_language),
                    value = if (language == AppLanguage.System) stringResource(R.string.settings_language_default_label) else stringResource(language.nativeNameRes),
                    imageVector = Icons.Default.Language,
                    accentColor = Color(0xFF14B8A6),
                    onClick = onOpenLanguage,
                    showChevron = true,
                )
                SettingsTileDivider()
                SettingsTileRow(stringResource(R.string.settings_section_storage), imageVector = Icons.Default.Storage, accentColor = Color(0xFF22C55E), onClick = onOpenCacheSettings, showChevron = true)
                SettingsTileDivider()
                SettingsTileRow(
                    stringResource(R.string.settings_section_accessibility),
                    subtitle = stringResource(R.string.visual_accessibility_open),
                    imageVector = Icons.Default.Accessibility,
                    accentColor = Color(0xFF64748B),
                    onClick = {
                        runCatching { context.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                    },
                    showChevron = true,
                )
            }
        }
        item {
            SettingsTileCard {
                // These two rows call onOpenAbout and onOpenHelp, which SettingsScreen wires to
                // change its page, not to a navigation route.
                SettingsTileRow(imageVector = Icons.Default.Info, accentColor = Color(0xFF64748B), title = stringResource(R.string.settings_section_about), onClick = onOpenAbout, showChevron = true)
                SettingsTileDivider()
                SettingsTileRow(imageVector = Icons.AutoMirrored.Filled.Help, accentColor = Color(0xFF3B82F6), title = stringResource(R.string.settings_section_help), onClick = onOpenHelp, showChevron = true)
            }
        }
        // Slot for a caller-supplied update item, placed after about and help.
        if (updateItem != null) item(content = updateItem)
        // Shown only in debug builds: the environment name, then the API and socket base URLs on
        // separate lines.
        if (model.isDebugBuild) {
            item {
                SettingsTileCard {
                    SettingsTileRow(title = model.environmentName, subtitle = model.apiBaseUrl + "\n" + model.socketBaseUrl)
                    SettingsTileDivider(16.dp)
                    // Push counts as "on" only when it is both enabled and configured. For
                    // example, enabled true, configured false and calls true gives "off / on".
                    SettingsTileRow(
                        title = stringResource(R.string.settings_debug_push_calls),
                        value = listOf(model.pushEnabled && model.pushConfigured, model.callsEnabled).joinToString(" / ") { if (it) "on" else "off" },
                    )
                }
            }
        }
        // Logout is always the last item and uses the destructive button variant.
        item {
            ElsalorButton(
                text = stringResource(R.string.settings_logout),
                onClick = onLogout,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                variant = ElsalorButtonVariant.Destructive,
                size = ElsalorButtonSize.Large,
            )
        }
    }
}

/** About: the open-source licences bundled in the native-licenses.txt asset, one line an item. */
@Composable
fun AboutScreen(onBack: () -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // readNativeLicenses returns a Result. Remembering it with no key means the read happens only
    // once while this screen is in composition.
    val licenses = remember { readNativeLicenses(context) }
    // On failure, or with no text, the list of lines is empty, so only the heading and the
    // unavailable message are shown.
    val lines = remember(licenses) { licenses.getOrNull()?.lines().orEmpty() }
    Column(modifier.fillMaxSize()) {
        ElsalorTopBar(
            title = stringResource(R.string.settings_section_about),
            navigationIcon = { IconButton(onClick = onBack, content = SecurityScreenSingletons.backIcon) },
        )
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            item {
                Text(stringResource(R.string.visual_licenses), style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(bottom = 8.dp))
            }
            // The unavailable message appears only when reading the licences failed; an empty but
            // successful read shows just the heading.
            if (licenses.isFailure) {
                item { Text(stringResource(R.string.visual_licenses_unavailable), color = MaterialTheme.colorScheme.error) }
            }
            // One row is drawn for each index from 0 until lines.size. No key is passed, so rows
            // are identified by their position.
            val content = AboutScreenItemContent(lines)
            items(
                count = lines.size,
                contentType = AboutScreenItemContentType(AboutScreenItemKeyNone, lines),
            ) { index -> content(this, index) }
        }
    }
}

/** Help: short answers to the common questions, each a title with its text. */
@Composable
fun HelpScreen(onBack: () -> Unit, modifier: Modifier = Modifier) {
    // Pairs of title and body string resources. The order of this list is the order shown on
    // screen.
    val topics = listOf(
        R.string.help_send to R.string.help_send_text,
        R.string.help_calls to R.string.help_calls_text,
        R.string.help_archive to R.string.help_archive_text,
        R.string.help_keys to R.string.help_keys_text,
        R.string.help_sessions to R.string.help_sessions_text,
    )
    Column(modifier.fillMaxSize()) {
        ElsalorTopBar(
            title = stringResource(R.string.settings_section_help),
            navigationIcon = { IconButton(onClick = onBack, content = SecurityScreenSingletons.backIcon) },
        )
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each topic gets its own card. subtitleMaxLines is set to Int.MAX_VALUE so the full
            // answer is shown.
            topics.forEach { (title, text) ->
                item {
                    SettingsTileCard {
                        SettingsTileRow(title = stringResource(title), subtitle = stringResource(text), subtitleMaxLines = Int.MAX_VALUE)
                    }
                }
            }
        }
    }
}
