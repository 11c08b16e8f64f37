package app.elsalor.messenger.feature.chatlist

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.elsalor.messenger.core.designsystem.component.ElsalorBottomSheet
import app.elsalor.messenger.core.designsystem.theme.ElsalorElevation
import app.elsalor.messenger.core.designsystem.theme.ElsalorRadius
import app.elsalor.messenger.core.designsystem.theme.ElsalorSpacing

// Icon followed by a single-line label inside a swipe action button.
@Composable
private fun SwipeActionButtonLabel(
    label: String,
    color: Color,
    content: @Composable () -> Unit,
) {
    // The caller's icon comes first, then a 4 dp gap before the label. The label is held to one
    // line so the button height stays fixed.
    content()
    Spacer(modifier = Modifier.size(4.dp))
    Text(
        text = label,
        color = color,
        maxLines = 1,
        style = MaterialTheme.typography.labelMedium,
    )
}

@Composable
private fun NewChatActionMenu(
    onDismiss: () -> Unit,
    onNewDirectChat: (() -> Unit)?,
    onNewGroup: (() -> Unit)?,
    onNewChannel: (() -> Unit)?,
) {
    // listOfNotNull drops any option whose callback is null, so passing null hides that row. The
    // rest keep the fixed order: direct, group, channel. If all three are null, the sheet opens
    // with only its title.
    val actions = listOfNotNull(
        onNewDirectChat?.let {
            NewChatMenuAction(
                title = stringResource(R.string.chatlist_new_action_direct_title),
                subtitle = stringResource(R.string.chatlist_new_action_direct_subtitle),
                icon = Icons.Filled.PersonAdd,
                color = MaterialTheme.colorScheme.primary,
                onClick = it,
            )
        },
        onNewGroup?.let {
            NewChatMenuAction(
                title = stringResource(R.string.chatlist_new_action_group_title),
                subtitle = stringResource(R.string.chatlist_new_action_group_subtitle),
                icon = Icons.Filled.Groups,
                color = MaterialTheme.colorScheme.secondary,
                onClick = it,
            )
        },
        onNewChannel?.let {
            NewChatMenuAction(
                title = stringResource(R.string.chatlist_new_action_channel_title),
                subtitle = stringResource(R.string.chatlist_new_action_channel_subtitle),
                icon = Icons.Filled.Campaign,
                color = MaterialTheme.colorScheme.tertiary,
                onClick = it,
            )
        },
    )

    ElsalorBottomSheet(
        onDismiss = onDismiss,
        title = stringResource(R.string.chatlist_create_sheet_title),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = ElsalorSpacing.md, end = ElsalorSpacing.md, bottom = ElsalorSpacing.md),
            verticalArrangement = Arrangement.spacedBy(ElsalorSpacing.xs),
        ) {
            actions.forEach { action ->
                // Close the sheet before running the chosen action.
                val handleClick = remember(onDismiss, action) {
                    {
                        onDismiss()
                        action.onClick()
                    }
                }
                NewChatActionRow(action = action, onSelected = handleClick)
            }
        }
    }
}

@Composable
private fun NewChatActionRow(
    action: NewChatMenuAction,
    onSelected: () -> Unit,
) {
    Surface(
        onClick = onSelected,
        shape = RoundedCornerShape(ElsalorRadius.lg),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f),
        tonalElevation = ElsalorElevation.none,
    ) {
        NewChatActionRowContent(action)
    }
}
