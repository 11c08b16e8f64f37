/*
 * Draws one chat-list row: an avatar with presence, then a column of two lines filling the rest of
 * the width. The first line holds the title with its marks, followed by read ticks and the time.
 * The second line holds the preview, optionally led by a draft prefix, and ends with either an
 * unread badge or a pin. RowMark gives every small icon the same 16dp size and one-sided gap, and
 * UnreadBadge draws the counter pill. The blocked flag hides presence and adds a mark, and the
 * muted flag greys both the time and the badge.
 */
package app.elsalor.messenger.core.designsystem.component

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import app.elsalor.messenger.core.designsystem.theme.ElsalorRadius
import app.elsalor.messenger.core.designsystem.theme.ElsalorSpacing

/**
 * One row of a chat list: avatar with online dot, title with channel/blocked/muted marks, the last
 * message preview (after [draftPrefix] when a draft is shown), the time with read ticks for an
 * outgoing last message, and an unread badge or pin mark. [displayName] picks the avatar's
 * initials and colour; it defaults to [title].
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ElsalorChatListItem(
    title: String,
    preview: String,
    timestamp: String,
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
    // Read once and used for every colour choice in the row.
    val scheme = MaterialTheme.colorScheme
    // The clickable comes before the padding, so taps and long presses register on the padded area
    // too. A null onLongClick leaves only the tap.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(horizontal = ElsalorSpacing.md, vertical = ElsalorSpacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The avatar uses displayName for its initials and colour. A null avatarUrl leaves it to
        // draw without an image.
        ElsalorAvatar(
            name = displayName,
            size = ElsalorAvatarSize.Large,
            // A blocked contact's presence is not shown.
            isOnline = isOnline && !isBlocked,
            imageUrl = avatarUrl,
        )
        Spacer(Modifier.width(ElsalorSpacing.sm))
        // Weighted to take all width left after the avatar and spacer.
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The channel mark sits before the title, so its gap is on the end side.
                if (isChannel) RowMark(Icons.Filled.Campaign, scheme.onSurfaceVariant)
                // weight with fill = false lets a long title shrink and ellipsize, while a short
                // one takes only its own width. The marks then stay right after the text, and the
                // spacer absorbs the rest.
                Text(
                    text = title,
                    modifier = Modifier.weight(1f, fill = false),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The blocked and muted marks follow the title with their gap on the start side;
                // blocked is tinted with the error colour.
                if (isBlocked) RowMark(Icons.Filled.Block, scheme.error, start = true)
                if (isMuted) RowMark(Icons.AutoMirrored.Filled.VolumeOff, scheme.onSurfaceVariant, start = true)
                // Pushes the ticks and the time to the right edge.
                Spacer(Modifier.weight(1f))
                // Ticks need both an outgoing last message and a non-empty time. A chat whose
                // timestamp is empty shows no ticks even when its last message was sent by the
                // user.
                if (isLastMessageOutgoing && timestamp.isNotEmpty()) {
                    // Read shows the double tick in primary; unread shows the single tick in grey.
                    Icon(
                        imageVector = if (isLastMessageRead) Icons.Filled.DoneAll else Icons.Filled.Done,
                        contentDescription = null,
                        tint = if (isLastMessageRead) scheme.primary else scheme.onSurfaceVariant,
                        modifier = Modifier.padding(end = ElsalorSpacing.xxs).size(16.dp),
                    )
                }
                // Highlighted only for unread messages in an unmuted chat. For example, a muted
                // chat with 3 unread keeps a grey time.
                Text(
                    text = timestamp,
                    style = MaterialTheme.typography.labelSmall,
                    color = if (unreadCount > 0 && !isMuted) scheme.primary else scheme.onSurfaceVariant,
                    maxLines = 1,
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Single line, taking the width left of the badge or pin and ellipsizing the rest.
                Text(
                    text = buildAnnotatedString {
                        // The draft prefix is drawn in the error colour and separated from the
                        // preview by one space.
                        if (draftPrefix != null) {
                            withStyle(SpanStyle(color = scheme.error)) { append(draftPrefix) }
                            append(' ')
                        }
                        append(preview)
                    },
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyMedium,
                    color = scheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The badge wins over the pin, so a pinned chat with unread messages shows only
                // the badge.
                if (unreadCount > 0) {
                    UnreadBadge(count = unreadCount, muted = isMuted)
                } else if (isPinned) {
                    RowMark(Icons.Filled.PushPin, scheme.onSurfaceVariant, start = true)
                }
            }
        }
    }
}

/**
 * Draws a 16dp icon with an xxs gap on one side. start = true puts the gap before the icon for
 * marks after the title, and false puts it after the icon for marks before it.
 */
@Composable
private fun RowMark(icon: ImageVector, tint: Color, start: Boolean = false) {
    // No content description is given, so screen readers skip these marks.
    Icon(
        imageVector = icon,
        contentDescription = null,
        tint = tint,
        modifier = Modifier
            .padding(start = if (start) ElsalorSpacing.xxs else 0.dp, end = if (start) 0.dp else ElsalorSpacing.xxs)
            .size(16.dp),
    )
}

/** Unread counter pill; a muted chat's badge is greyed. */
@Composable
private fun UnreadBadge(count: Int, muted: Boolean) {
    val scheme = MaterialTheme.colorScheme
    // The 22dp minimum keeps a one-digit count round, and the 6dp side padding lets longer counts
    // stretch it into a pill. A muted chat gets an outline background with surface-coloured text.
    Box(
        modifier = Modifier
            .padding(start = ElsalorSpacing.xs)
            .defaultMinSize(minWidth = 22.dp, minHeight = 22.dp)
            .background(
                color = if (muted) scheme.outline else scheme.primary,
                shape = RoundedCornerShape(ElsalorRadius.pill),
            )
            .padding(horizontal = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The count is printed as is, with no cap, so 1250 shows as "1250".
        Text(
            text = count.toString(),
            style = MaterialTheme.typography.labelSmall,
            color = if (muted) scheme.surface else scheme.onPrimary,
            maxLines = 1,
        )
    }
}
