package app.elsalor.messenger.core.designsystem.component

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import app.elsalor.messenger.core.designsystem.theme.ElsalorSpacing

/**
 * One chat row: avatar (photo or initials, online dot), title with channel/blocked/muted marks, the
 * last message or a draft, the time, the read ticks of an outgoing last message, and an unread badge
 * or a pin mark. Click opens, long click asks for the row's menu.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ElsalorChatListItem(
    title: String,
    preview: String,
    time: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    onLongClick: (() -> Unit)? = null,
    displayName: String = title,
    avatarUrl: String? = null,
    unreadCount: Int = 0,
    isOnline: Boolean = false,
    isPinned: Boolean = false,
    isMuted: Boolean = false,
    isBlocked: Boolean = false,
    isChannel: Boolean = false,
    isLastMessageOutgoing: Boolean = false,
    isLastMessageRead: Boolean = false,
    draftPrefix: String? = null,
) {
    val colors = MaterialTheme.colorScheme
    Row(
        modifier = modifier
            .fillMaxWidth()
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(horizontal = ElsalorSpacing.md, vertical = ElsalorSpacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ElsalorAvatar(
            name = displayName,
            size = ElsalorAvatarSize.Large,
            isOnline = isOnline && !isChannel,
            imageUrl = avatarUrl,
        )
        Spacer(Modifier.width(ElsalorSpacing.sm))
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                    if (isChannel) TitleMark(Icons.Filled.Campaign)
                    if (isBlocked) TitleMark(Icons.Filled.Block)
                    Text(
                        text = title,
                        modifier = Modifier.weight(1f, fill = false),
                        style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.SemiBold),
                        color = colors.onBackground,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    if (isMuted) {
                        Spacer(Modifier.width(4.dp))
                        Icon(Icons.Filled.NotificationsOff, null, Modifier.size(14.dp), tint = colors.onSurfaceVariant)
                    }
                }
                if (isLastMessageOutgoing && draftPrefix == null) {
                    Icon(
                        imageVector = if (isLastMessageRead) Icons.Filled.DoneAll else Icons.Filled.Done,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = colors.primary,
                    )
                    Spacer(Modifier.width(4.dp))
                }
                Text(
                    text = time,
                    style = MaterialTheme.typography.labelSmall,
                    color = if (unreadCount > 0 && !isMuted) colors.primary else colors.onSurfaceVariant,
                    maxLines = 1,
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = buildAnnotatedString {
                        // The draft prefix stands out in the error colour before the draft text.
                        if (draftPrefix != null) {
                            withStyle(SpanStyle(color = colors.error)) { append(draftPrefix) }
                            append(" ")
                        }
                        append(preview)
                    },
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyMedium,
                    color = colors.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                when {
                    unreadCount > 0 -> UnreadBadge(unreadCount, muted = isMuted)
                    isPinned -> Icon(Icons.Filled.PushPin, null, Modifier.size(16.dp), tint = colors.onSurfaceVariant)
                }
            }
        }
    }
}

@Composable
private fun TitleMark(icon: ImageVector) {
    Icon(icon, null, Modifier.size(16.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
    Spacer(Modifier.width(4.dp))
}

@Composable
private fun UnreadBadge(count: Int, muted: Boolean) {
    val colors = MaterialTheme.colorScheme
    Box(
        modifier = Modifier
            .padding(start = ElsalorSpacing.xs)
            .defaultMinSize(minWidth = 20.dp, minHeight = 20.dp)
            .background(if (muted) colors.outline else colors.primary, CircleShape)
            .padding(horizontal = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = if (count > 999) "999+" else count.toString(),
            style = MaterialTheme.typography.labelSmall,
            color = if (muted) colors.surface else colors.onPrimary,
            maxLines = 1,
        )
    }
}
