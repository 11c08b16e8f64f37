/*
 * Builds the own-profile screen, which switches between a read view and an edit form. The form
 * fields are local copies of ProfileUiModel values, keyed on those values. Saving goes through one
 * remembered action that runs the save flow against these states. An avatar change goes from the
 * picker to a square PhotoCropScreen and then to an upload in this screen's scope, with the
 * cropped file held in state for the DisposableEffect. Quick-reaction pills update at once and
 * roll back on failure, while the security rows only forward to callbacks from the model.
 */
package app.elsalor.messenger.feature.settings

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.elsalor.messenger.core.designsystem.component.ElsalorAvatar
import app.elsalor.messenger.core.designsystem.component.ElsalorAvatarSize
import app.elsalor.messenger.core.designsystem.component.ElsalorButton
import app.elsalor.messenger.core.designsystem.component.ElsalorButtonVariant
import app.elsalor.messenger.core.designsystem.component.ElsalorFilterPill
import app.elsalor.messenger.core.designsystem.component.ElsalorTopBar
import kotlinx.coroutines.launch
import java.io.File

/** Emojis offered for the double-tap quick reaction; an empty string turns it off. */
internal val QuickReactionOptions = listOf("👍", "❤️", "😂", "🔥", "😮", "😢", "🙏", "")

/**
 * The own profile: avatar (picked, cropped square, then uploaded), name, bio, e-mail and phone
 * (edited in place), the quick reaction, and the account's sign-in and key status.
 */
@Composable
internal fun ProfileScreen(
    model: ProfileUiModel,
    onBack: () -> Unit,
    onSaveProfile: suspend (String, String, String, String) -> SecurityActionResult,
    onUploadAvatar: suspend (Uri) -> String?,
    onUpdateQuickReaction: suspend (String) -> SecurityActionResult,
    onOpenSecurity: () -> Unit,
    onLogout: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()
    // Keyed on the model's value: when the model delivers a different name, this field resets to
    // it and any unsaved edit of it is dropped. The other field states below follow the same rule.
    val displayName = remember(model.displayName) { mutableStateOf(model.displayName) }
    val bio = remember(model.bio) { mutableStateOf(model.bio) }
    // A null e-mail becomes an empty field, while the read view still shows "—" taken from the
    // model.
    val email = remember(model.email) { mutableStateOf(model.email.orEmpty()) }
    val phone = remember(model.phone) { mutableStateOf(model.phone) }
    // Left by a successful save or by Back while editing.
    val isEditing = remember { mutableStateOf(false) }
    val isSavingProfile = remember { mutableStateOf(false) }
    val isSavingAvatar = remember { mutableStateOf(false) }
    val profileFailed = remember { mutableStateOf(false) }
    // An empty string means no message; profileFailed picks the error or primary colour.
    val profileMessage = remember { mutableStateOf("") }
    // Shared by the avatar upload and the quick-reaction pills, so whichever result arrives last
    // is the one shown.
    val avatarMessage = remember { mutableStateOf<String?>(null) }
    // When non-null, it takes precedence over model.avatarUrl. A blank URL from either source
    // becomes null, so the avatar draws without an image.
    val avatarUrlOverride = remember { mutableStateOf<String?>(null) }
    // A null emoji maps to "", which is the "off" entry of QuickReactionOptions.
    var quickReaction by remember(model.quickReactionEmoji) { mutableStateOf(model.quickReactionEmoji.orEmpty()) }
    var cropSource by remember { mutableStateOf<Uri?>(null) }
    // The DisposableEffect below is keyed on this value and restarts each time a new cropped file
    // is set.
    var croppedFile by remember { mutableStateOf<File?>(null) }
    // The cropped file is ours until the screen leaves or the next crop replaces it.
    DisposableEffect(croppedFile) { ProfileFileDisposeResult(croppedFile) }

    // These strings are resolved here because the save action and the launched coroutines run
    // outside composition, where stringResource cannot be called.
    val nameEmpty = stringResource(R.string.profile_name_empty_error)
    val saved = stringResource(R.string.profile_saved)
    val failed = stringResource(R.string.visual_profile_failed)
    val avatarUpdated = stringResource(R.string.profile_avatar_updated)
    val avatarFailed = stringResource(R.string.profile_avatar_update_failed)
    val reactionUpdated = stringResource(R.string.profile_quick_reaction_updated)
    // The key list includes the field states, which are recreated when the model's values change,
    // so the action is rebuilt to capture the current ones. scope and the flag and message states
    // are remembered without keys and stay the same for the screen's life.
    val save = remember(onSaveProfile, nameEmpty, saved, failed, displayName, bio, email, phone) {
        SaveProfileAction(onSaveProfile, nameEmpty, scope, displayName, profileFailed, profileMessage, saved, failed, isSavingProfile, bio, email, phone, isEditing)
    }
    // A cancelled pick returns null and leaves the screen as it was.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> if (uri != null) cropSource = uri }

    val source = cropSource
    // While a crop is pending, only the square cropper is composed. The return also skips the
    // BackHandler below for as long as cropping lasts.
    if (source != null) {
        PhotoCropScreen(
            source = source,
            avatar = true,
            aspect = 1f,
            onCancel = { cropSource = null },
            onCropped = { file ->
                croppedFile = file
                cropSource = null
                // The crop screen (and its scope) leaves with cropSource, so the upload runs in this screen's scope.
                scope.launch { uploadProfileAvatar(onUploadAvatar, Uri.fromFile(file), avatarUpdated, avatarFailed, isSavingAvatar, avatarMessage, avatarUrlOverride) }
            },
            modifier = modifier,
        )
        return
    }
    // Back while editing only leaves edit mode. The edited values remain in their states until the
    // model keys reset them.
    BackHandler(enabled = isEditing.value) { isEditing.value = false }
    Column(modifier.fillMaxSize()) {
        ElsalorTopBar(
            title = stringResource(R.string.profile_title),
            navigationIcon = { IconButton(onClick = onBack, content = SettingsScreenSingletons.profileBackIcon) },
            actions = {
                if (isEditing.value) {
                    // Same action as the form button, and disabled for the same reason while a
                    // save is running.
                    IconButton(onClick = save, enabled = !isSavingProfile.value, content = SettingsScreenSingletons.profileSaveIcon)
                } else {
                    IconButton(onClick = { isEditing.value = true }, content = SettingsScreenSingletons.profileEditIcon)
                }
            },
        )
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item {
                Column(Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The avatar's name follows the edited displayName, while the title under it
                    // keeps showing the model's saved name.
                    ElsalorAvatar(name = displayName.value, size = ElsalorAvatarSize.XLarge, imageUrl = (avatarUrlOverride.value ?: model.avatarUrl).ifBlank { null })
                    Text(model.displayName, style = MaterialTheme.typography.titleLarge)
                    Text("@${model.username}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // Disabled while an avatar upload is in progress.
                    TextButton(onClick = { picker.launch("image/*") }, enabled = !isSavingAvatar.value) {
                        Text(stringResource(R.string.profile_change_avatar))
                    }
                    avatarMessage.value?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                }
            }
            item {
                SettingsSectionLabel(stringResource(R.string.profile_section_account))
                SettingsTileCard {
                    if (isEditing.value) {
                        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            // Fields are disabled while saving, so the values the save coroutine
                            // reads cannot change under it.
                            ProfileField(displayName.value, { displayName.value = it }, stringResource(R.string.profile_field_name), !isSavingProfile.value)
                            ProfileField(bio.value, { bio.value = it }, stringResource(R.string.profile_field_bio), !isSavingProfile.value, singleLine = false)
                            ProfileField(email.value, { email.value = it }, stringResource(R.string.profile_field_email), !isSavingProfile.value)
                            ProfileField(phone.value, { phone.value = it }, stringResource(R.string.profile_field_phone), !isSavingProfile.value)
                            ElsalorButton(text = stringResource(R.string.profile_save), onClick = save, modifier = Modifier.fillMaxWidth(), loading = isSavingProfile.value, enabled = !isSavingProfile.value)
                        }
                    } else {
                        SettingsTileRow(title = stringResource(R.string.profile_username_label), value = "@${model.username}")
                        SettingsTileDivider(16.dp)
                        // Blank values show "—"; the e-mail row does this only for null, since
                        // that field in the model is nullable.
                        SettingsTileRow(title = stringResource(R.string.profile_bio_label), subtitle = model.bio.ifBlank { "—" })
                        SettingsTileDivider(16.dp)
                        SettingsTileRow(title = stringResource(R.string.profile_field_email), value = model.email ?: "—")
                        SettingsTileDivider(16.dp)
                        SettingsTileRow(title = stringResource(R.string.profile_phone_label), value = model.phone.ifBlank { "—" })
                    }
                }
                // Shown in both views, so the "saved" text is still visible after a successful
                // save leaves edit mode.
                if (profileMessage.value.isNotEmpty()) {
                    Text(
                        profileMessage.value,
                        Modifier.padding(horizontal = 24.dp, vertical = 4.dp),
                        color = if (profileFailed.value) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                    )
                }
            }
            item {
                SettingsSectionLabel(stringResource(R.string.profile_section_reactions))
                SettingsTileCard {
                    // An empty selection shows the "off" label instead of an emoji.
                    SettingsTileRow(title = stringResource(R.string.profile_quick_reaction), value = quickReaction.ifEmpty { stringResource(R.string.profile_quick_reaction_off) })
                    Row(
                        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // The pill changes at once. previous is captured per tap, so a failed
                        // request restores the value that was showing just before that tap.
                        QuickReactionOptions.forEach { emoji ->
                            ElsalorFilterPill(
                                label = emoji.ifEmpty { stringResource(R.string.profile_quick_reaction_off) },
                                selected = quickReaction == emoji,
                                onClick = {
                                    val previous = quickReaction
                                    quickReaction = emoji
                                    scope.launch {
                                        // On Success only the message changes. On Failure the pill
                                        // reverts to previous and the returned text is shown under
                                        // the avatar.
                                        when (val result = onUpdateQuickReaction(emoji)) {
                                            SecurityActionResult.Success -> avatarMessage.value = reactionUpdated
                                            is SecurityActionResult.Failure -> {
                                                quickReaction = previous
                                                avatarMessage.value = result.message
                                            }
                                        }
                                    }
                                },
                            )
                        }
                    }
                }
            }
            item {
                SettingsSectionLabel(stringResource(R.string.profile_section_security))
                SettingsTileCard {
                    // Only the exact value "google" selects the Google-plus-password label; any
                    // other provider string shows the password label.
                    SettingsTileRow(
                        title = stringResource(R.string.profile_auth_provider),
                        value = stringResource(if (model.authProvider == "google") R.string.profile_auth_google_password else R.string.profile_auth_password),
                        onClick = onOpenSecurity,
                        showChevron = true,
                    )
                    SettingsTileDivider(16.dp)
                    // The value reflects model.hasPublicKey. The tap goes to the model's own
                    // callback, not to a parameter of this screen.
                    SettingsTileRow(
                        title = stringResource(R.string.profile_e2ee),
                        value = stringResource(if (model.hasPublicKey) R.string.profile_e2ee_active else R.string.profile_e2ee_not_configured),
                        onClick = model.onSetupE2ee,
                    )
                    SettingsTileDivider(16.dp)
                    SettingsTileRow(
                        title = stringResource(R.string.profile_key_backup),
                        value = stringResource(if (model.hasKeyBackup) R.string.profile_key_backup_available else R.string.profile_key_backup_none),
                        onClick = model.onCreateBackup,
                    )
                }
            }
            // Logout is only forwarded to the caller, and the destructive variant sets it apart
            // from the save button.
            item {
                ElsalorButton(
                    text = stringResource(R.string.profile_logout),
                    onClick = onLogout,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    variant = ElsalorButtonVariant.Destructive,
                )
            }
        }
    }
}

/**
 * One outlined style for all four profile fields. Callers turn off enabled while a save runs, and
 * only the bio passes singleLine = false.
 */
@Composable
private fun ProfileField(value: String, onValueChange: (String) -> Unit, label: String, enabled: Boolean, singleLine: Boolean = true) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        enabled = enabled,
        singleLine = singleLine,
    )
}
