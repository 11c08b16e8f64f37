package app.elsalor.messenger.feature.chatlist

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.elsalor.messenger.core.common.model.PublicChatSearchResult
import app.elsalor.messenger.core.designsystem.component.ElsalorButton
import app.elsalor.messenger.core.designsystem.component.ElsalorButtonSize
import app.elsalor.messenger.core.designsystem.component.ElsalorButtonVariant
import app.elsalor.messenger.feature.chatlist.R
import app.elsalor.messenger.feature.chatlist.model.ChatItem

@Composable
private fun PublicGroupSearchRow(
    result: PublicChatSearchResult,
    isJoining: Boolean,
    onOpen: () -> Unit,
    onJoin: () -> Unit,
) {
    val title = result.name
    val subtitle = result.description
    // A blank username falls back to the channel or group label, so the count line always has text
    // for its first format argument.
    val usernameOrFallback = result.username.takeIf { it.isNotBlank() }
        ?.let { "@$it" }
        ?: stringResource(
            if (result.isChannel()) R.string.chatlist_public_channel_label
            else R.string.chatlist_public_group_label,
        )
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (result.isChannel()) {
            Icon(
                Icons.Filled.Campaign,
                contentDescription = null,
                modifier = Modifier.size(40.dp).padding(8.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            Spacer(Modifier.width(4.dp))
        }
        // weight(1f) gives the text column all the width left over, which keeps the action button
        // at the end of the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                title,
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onBackground,
            )
            Text(
                text = if (result.isChannel()) {
                    stringResource(
                        R.string.chatlist_public_subscribers_count,
                        usernameOrFallback,
                        result.membersCount,
                    )
                } else {
                    stringResource(
                        R.string.chatlist_public_members_count,
                        usernameOrFallback,
                        result.membersCount,
                    )
                },
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The description line is left out when it is null or blank, and is cut to one line.
            if (!subtitle.isNullOrBlank()) {
                Text(
                    subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        // Members get a plain Open action with no loading state, since nothing needs to be joined.
        if (result.isMember()) {
            ElsalorButton(
                text = stringResource(R.string.chatlist_public_action_open),
                variant = ElsalorButtonVariant.Text,
                size = ElsalorButtonSize.Small,
                onClick = onOpen,
            )
        } else {
            // The button is disabled while isJoining is true, so repeated taps cannot call onJoin
            // again before the join finishes. Channels show a view label but still call onJoin.
            ElsalorButton(
                text = stringResource(
                    if (result.isChannel()) R.string.chatlist_public_action_view
                    else R.string.chatlist_public_action_join,
                ),
                onClick = onJoin,
                variant = ElsalorButtonVariant.Primary,
                loading = isJoining,
                enabled = !isJoining,
                size = ElsalorButtonSize.Small,
            )
        }
    }
}

/**
 * This is composable only because the placeholder comes from stringResource.
 */
@Composable
private fun previewText(item: ChatItem): String {
    // Drafts are shown as-is, without the placeholder or sender prefix.
    if (item.isDraft) {
        // A blank draft is returned blank and does not fall back to the no-messages placeholder.
        return item.preview
    }
    val preview = item.preview.ifBlank {
        stringResource(R.string.chatlist_preview_no_messages)
    }
    val sender = item.lastMessageSender
    // The sender prefix needs real text, so the no-messages placeholder is never shown as if
    // someone had sent it.
    return if (sender != null && item.preview.isNotBlank()) {
        "$sender: $preview"
    } else {
        preview
    }
}

internal val UiChatSource.chatListTitle: String
    /**
     * The when is used as a value, so it must cover every UiChatSource. A new source needs its own
     * title here.
     */
    @Composable get() = when (this) {
        UiChatSource.LightKar -> stringResource(R.string.chatlist_source_lightkar)
        UiChatSource.Telegram -> stringResource(R.string.chatlist_source_telegram)
        UiChatSource.MAX -> stringResource(R.string.chatlist_source_max)
        UiChatSource.VK -> stringResource(R.string.chatlist_source_vk)
        UiChatSource.Mattermost -> stringResource(R.string.chatlist_source_mattermost)
    }
