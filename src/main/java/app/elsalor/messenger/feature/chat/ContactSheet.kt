/*
 * Renders a bottom sheet with a contact's avatar, name and presence line, a row of call and video
 * buttons, and a row of mute and block buttons. It holds no state of its own: everything comes
 * from the parameters, and dismissal goes straight to the caller's onDismiss. The call and video
 * buttons are enabled only when their callback is non-null. A single isOnline flag drives the
 * avatar, the status text and the status colour.
 */
package app.elsalor.messenger.feature.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import app.elsalor.messenger.core.designsystem.component.ElsalorAvatar
import app.elsalor.messenger.core.designsystem.component.ElsalorAvatarSize
import app.elsalor.messenger.core.designsystem.component.ElsalorBottomSheet
import app.elsalor.messenger.core.designsystem.component.ElsalorButton
import app.elsalor.messenger.core.designsystem.component.ElsalorButtonSize
import app.elsalor.messenger.core.designsystem.component.ElsalorButtonVariant
import app.elsalor.messenger.core.designsystem.theme.ElsalorSpacing
import app.elsalor.messenger.core.designsystem.theme.moss500
import app.elsalor.messenger.core.designsystem.theme.slate500
import androidx.compose.ui.res.stringResource

/**
 * isOnline defaults to false, so a caller that omits it gets the offline text and colour.
 * onDismiss is the only callback without a default.
 */
@Composable
fun ContactSheet(
    contactName: String,
    isOnline: Boolean = false,
    avatarUrl: String? = null,
    onDismiss: () -> Unit,
    onCall: (() -> Unit)? = null,
    onVideo: (() -> Unit)? = null,
) {
    ElsalorBottomSheet(onDismiss = onDismiss, title = stringResource(R.string.chat_contact_title)) {
        // Padding is set on start, end and bottom only, leaving the top edge to the sheet's title
        // area. Children are centred horizontally and separated by the md gap.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = ElsalorSpacing.md, end = ElsalorSpacing.md, bottom = ElsalorSpacing.xl),
            verticalArrangement = Arrangement.spacedBy(ElsalorSpacing.md),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // This uses the same isOnline value as the status line below, so the avatar and the
            // text always show the same presence.
            ElsalorAvatar(
                name = contactName,
                size = ElsalorAvatarSize.Large,
                isOnline = isOnline,
                imageUrl = avatarUrl,
            )

            Text(
                text = contactName,
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.onSurface,
            )

            // One boolean selects both the string and the colour. True gives the online string in
            // moss500, and false gives the offline string in slate500.
            Text(
                text = stringResource(
                    if (isOnline) R.string.chat_status_online else R.string.chat_status_offline,
                ),
                style = MaterialTheme.typography.bodyMedium,
                color = if (isOnline) moss500 else slate500,
            )

            // Both buttons have weight 1f, so they split the row width equally after the sm gap.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(ElsalorSpacing.sm),
                verticalAlignment = Alignment.Top,
            ) {
                // The elvis operator gives onClick a non-null lambda, and enabled follows whether
                // a callback was passed. For example, onCall = null renders a disabled Call button
                // whose click handler is empty.
                ElsalorButton(
                    text = stringResource(R.string.chat_action_call),
                    onClick = onCall ?: { },
                    variant = ElsalorButtonVariant.Primary,
                    size = ElsalorButtonSize.Medium,
                    icon = Icons.Filled.Phone,
                    enabled = onCall != null,
                    modifier = Modifier.weight(1f),
                )
                // This follows the same null-to-disabled rule as Call, driven by onVideo, with the
                // Secondary variant.
                ElsalorButton(
                    text = stringResource(R.string.chat_action_video),
                    onClick = onVideo ?: { },
                    variant = ElsalorButtonVariant.Secondary,
                    size = ElsalorButtonSize.Medium,
                    icon = Icons.Filled.Videocam,
                    enabled = onVideo != null,
                    modifier = Modifier.weight(1f),
                )
            }

            // This uses the same equal-weight, sm-spaced layout as the call and video row.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(ElsalorSpacing.sm),
                verticalAlignment = Alignment.Top,
            ) {
                ElsalorButton(
                    text = stringResource(R.string.chat_action_mute),
                    onClick = {},
                    variant = ElsalorButtonVariant.Ghost,
                    modifier = Modifier.weight(1f),
                )
                ElsalorButton(
                    text = stringResource(R.string.chat_action_block),
                    onClick = {},
                    variant = ElsalorButtonVariant.Destructive,
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

/**
 * Only the required name, onDismiss and isOnline = true are passed, so the call and video buttons
 * render disabled.
 */
@Preview
@Composable
private fun ContactSheetOnlinePreview() {
    ContactSheet(
        contactName = "Alice Johnson",
        isOnline = true,
        onDismiss = {},
    )
}

/**
 * This exercises the offline path, where the status shows the offline string in slate500.
 */
@Preview
@Composable
private fun ContactSheetOfflinePreview() {
    ContactSheet(
        contactName = "Bob Smith",
        isOnline = false,
        onDismiss = {},
    )
}
