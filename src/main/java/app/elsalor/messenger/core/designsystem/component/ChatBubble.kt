/*
 * Renders chat message bubbles in Jetpack Compose. A public entry point picks an incoming,
 * outgoing or centered system layout by style, and the two message layouts share one text builder
 * and one reaction row. The text builder first runs the body through a case-insensitive search
 * highlighter and then underlines URL matches as link annotations. It then appends a small
 * timestamp, edit label and, for outgoing messages, a delivery glyph inline, so they wrap after
 * the last word. Reaction pills sit in a wrapping row whose colors depend on bubble direction and
 * on whether the current user reacted, and that row is also exposed on its own.
 */
package app.elsalor.messenger.core.designsystem.component

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.elsalor.messenger.core.designsystem.theme.BubblePosition
import app.elsalor.messenger.core.designsystem.theme.ElsalorSpacing
import app.elsalor.messenger.core.designsystem.theme.LocalDeviceVisuals
import app.elsalor.messenger.core.designsystem.theme.bubbleShapeIncoming
import app.elsalor.messenger.core.designsystem.theme.bubbleShapeOutgoing
import app.elsalor.messenger.core.designsystem.theme.bubbleShapeSystem

/** Chat message bubble drawn in the incoming, outgoing or system style. */
@Composable
fun ElsalorChatBubble(
    text: String,
    style: ElsalorBubbleStyle,
    modifier: Modifier = Modifier,
    timestamp: String? = null,
    senderName: String? = null,
    status: MessageStatus? = null,
    isEdited: Boolean = false,
    position: BubblePosition = BubblePosition.Solo,
    reactions: List<BubbleReaction> = emptyList(),
    currentUserId: String = "",
    /** Optional callback invoked when a reaction pill is tapped. The pill passes its emoji. */
    onReactionClick: ((String) -> Unit)? = null,
    highlightQuery: String = "",
    /** Optional content rendered above the bubble text inside the same shape. */
    attachmentContent: (@Composable () -> Unit)? = null,
) {
    // Only the incoming layout receives senderName and only the outgoing one receives status. The
    // system layout uses just text and modifier, so it drops timestamp, reactions, highlighting
    // and attachments.
    when (style) {
        ElsalorBubbleStyle.Incoming -> IncomingBubble(
            text, timestamp, senderName,
            isEdited, position, reactions, currentUserId, onReactionClick,
            highlightQuery,
            modifier, attachmentContent,
        )
        ElsalorBubbleStyle.Outgoing -> OutgoingBubble(
            text, timestamp, status,
            isEdited, position, reactions, currentUserId, onReactionClick,
            highlightQuery,
            modifier, attachmentContent,
        )
        ElsalorBubbleStyle.System -> SystemBubble(text, modifier)
    }
}

/**
 * Left-aligned bubble on the surface color, with the sender name above the body in the primary
 * color. No status reaches this layout and it passes status = null to the text builder, so
 * incoming messages never show a delivery glyph.
 */
@Composable
private fun IncomingBubble(
    text: String,
    timestamp: String?,
    senderName: String?,
    isEdited: Boolean,
    position: BubblePosition,
    reactions: List<BubbleReaction>,
    currentUserId: String,
    onReactionClick: ((String) -> Unit)?,
    highlightQuery: String,
    modifier: Modifier,
    attachmentContent: (@Composable () -> Unit)?,
) {
    val scheme = MaterialTheme.colorScheme
    val surface = scheme.surface
    val onSurface = scheme.onSurface
    val onSurfaceVariant = scheme.onSurfaceVariant
    val annotated = buildInlineTimestampText(
        messageText = text, highlightQuery = highlightQuery, highlightStyle = SpanStyle(color = scheme.onTertiaryContainer, background = scheme.tertiaryContainer),
        timestamp = timestamp, isEdited = isEdited, status = null,
        metaColor = onSurfaceVariant, statusColor = onSurfaceVariant
    )
    // The full-width row with start arrangement pins the bubble to the left edge. The 280 dp width
    // cap comes before the caller's modifier, so the caller's modifiers are chained after it.
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start) {
        val hc = LocalDeviceVisuals.current.highContrast
        // In high-contrast mode a 1 dp onSurface outline keeps the bubble edge visible against the
        // background; otherwise no border is drawn.
        val border = if (hc) BorderStroke(1.dp, scheme.onSurface) else null
        Surface(
            modifier = Modifier.widthIn(max = 280.dp).then(modifier),
            shape = bubbleShapeIncoming(position),
            color = surface,
            border = border,
        ) {
            Column(horizontalAlignment = Alignment.Start) {
                // The attachment sits outside the padded column, so it is not inset by the 14 dp
                // text padding and appears above the sender name and body within the bubble shape.
                attachmentContent?.invoke()
                Column(
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = ElsalorSpacing.xs),
                    horizontalAlignment = Alignment.Start,
                ) {
                    if (senderName != null) {
                        Text(
                            text = senderName,
                            color = scheme.primary,
                            style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.SemiBold),
                        )
                    }
                    // annotated is null only when the body is blank and there is no meta; in that
                    // case no text row is drawn at all.
                    if (annotated != null) {
                        Text(
                            text = annotated,
                            color = onSurface,
                            style = MaterialTheme.typography.bodyLarge,
                        )
                    }
                    if (reactions.isNotEmpty()) {
                        ReactionsRow(
                            reactions = reactions,
                            currentUserId = currentUserId,
                            onReactionClick = onReactionClick,
                            isOutgoing = false,
                            modifier = Modifier.padding(top = ElsalorSpacing.xs),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Right-aligned counterpart drawn on the primary color, with the meta in onPrimary and the
 * delivery glyph tinted by status.
 */
@Composable
private fun OutgoingBubble(
    text: String,
    timestamp: String?,
    status: MessageStatus?,
    isEdited: Boolean,
    position: BubblePosition,
    reactions: List<BubbleReaction>,
    currentUserId: String,
    onReactionClick: ((String) -> Unit)?,
    highlightQuery: String,
    modifier: Modifier,
    attachmentContent: (@Composable () -> Unit)?,
) {
    val scheme = MaterialTheme.colorScheme
    val highlightStyle = SpanStyle(color = scheme.onTertiaryContainer, background = scheme.tertiaryContainer)
    // With a null status this fallback color never reaches a glyph, because the builder appends
    // the glyph only for a non-null status.
    val statusInk = status?.let { s -> statusColor(s) } ?: scheme.onPrimary
    val annotated = buildInlineTimestampText(
        messageText = text, highlightQuery = highlightQuery, highlightStyle = highlightStyle,
        timestamp = timestamp, isEdited = isEdited, status = status,
        metaColor = scheme.onPrimary, statusColor = statusInk
    )
    // End arrangement inside the full-width row pushes the bubble to the right edge.
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
        val hc = LocalDeviceVisuals.current.highContrast
        val border = if (hc) BorderStroke(1.dp, scheme.onSurface) else null
        Surface(
            modifier = Modifier.widthIn(max = 280.dp).then(modifier),
            shape = bubbleShapeOutgoing(position),
            color = scheme.primary,
            border = border,
        ) {
            Column(horizontalAlignment = Alignment.Start) {
                attachmentContent?.invoke()
                Column(
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = ElsalorSpacing.xs),
                    horizontalAlignment = Alignment.Start,
                ) {
                    if (annotated != null) {
                        Text(
                            text = annotated,
                            color = scheme.onPrimary,
                            style = MaterialTheme.typography.bodyLarge,
                        )
                    }
                    if (reactions.isNotEmpty()) {
                        ReactionsRow(
                            reactions = reactions,
                            currentUserId = currentUserId,
                            onReactionClick = onReactionClick,
                            isOutgoing = true,
                            modifier = Modifier.padding(top = ElsalorSpacing.xs),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Wraps every case-insensitive, non-overlapping occurrence of the trimmed query in highlightStyle
 * and keeps the original casing of the matched characters. Every character of text is appended
 * exactly once and in order, so offsets in the result equal offsets in the input, and the link
 * pass relies on that. For example, "Hello hello" with query " hello " gives needle "hello" and
 * matches at 0 and 6. The index then ends at 11, so no tail is appended.
 */
private fun highlightedMessageText(text: String, query: String, highlightStyle: SpanStyle): AnnotatedString {
    val needle = query.trim()
    // A blank or whitespace-only query returns the text unstyled, which also stops an empty needle
    // from matching at every position.
    if (needle.isBlank()) return AnnotatedString(text)

    var index = 0
    val builder = AnnotatedString.Builder()
    while (index < text.length) {
        val foundAt = text.indexOf(needle, index, ignoreCase = true)
        // No further match: the remaining tail is appended after the loop.
        if (foundAt < 0) break

        builder.append(text.substring(index, foundAt))
        val start = builder.length
        builder.append(text.substring(foundAt, foundAt + needle.length))
        builder.addStyle(highlightStyle, start, builder.length)

        // Resuming after the whole match keeps matches from overlapping; with needle "aa" in
        // "aaa", only offset 0 is highlighted.
        index = foundAt + needle.length
    }
    if (index < text.length) builder.append(text.substring(index))
    return builder.toAnnotatedString()
}

/** Builds the body text followed by the inline meta suffix (timestamp, edit mark,
 *  status glyph), so the meta can wrap right after the last word of the body
 *  instead of taking a row of its own. Returns null when there is neither body
 *  nor meta. */
private fun buildInlineTimestampText(
    messageText: String, highlightQuery: String, highlightStyle: SpanStyle, timestamp: String?, isEdited: Boolean,
    status: MessageStatus?, metaColor: Color, statusColor: Color
): AnnotatedString? {
    // isNotBlank treats whitespace-only text as no body. If meta exists, the result then begins
    // with the two-space separator.
    val hasBody = messageText.isNotBlank()
    val hasMeta = timestamp != null || isEdited || status != null
    if (!hasBody && !hasMeta) return null
    return buildAnnotatedString {
        if (hasBody) {
            // The highlighted body is the first thing appended, so it starts at offset 0 of the
            // builder.
            append(highlightedMessageText(messageText, highlightQuery, highlightStyle))
            // Make http(s):// and elsalor:// links inside the bubble tappable,
            // dropping trailing punctuation from each match.
            val urlRegex = Regex("(?:https?://|elsalor://)[^\\s<>\"']+", RegexOption.IGNORE_CASE)
            urlRegex.findAll(messageText).forEach { m ->
                val url = m.value.trimEnd('.', ',', '!', '?', ';', ':', ')')
                if (url.isNotEmpty()) {
                    val start = m.range.first
                    val end = start + url.length
                    addLink(
                        LinkAnnotation.Url(
                            url,
                            TextLinkStyles(SpanStyle(textDecoration = TextDecoration.Underline)),
                        ),
                        start,
                        end,
                    )
                }
            }
        }
        if (hasMeta) {
            append("  ") // regular space → wrappable right after the last word
            // Timestamp and edit label share one 10 sp span in metaColor. The space between them
            // is added only when both are present.
            withStyle(SpanStyle(color = metaColor, fontSize = 10.sp)) {
                if (timestamp != null) append(timestamp)
                if (isEdited) {
                    if (timestamp != null) append(" ")
                    append("изменено")
                }
            }
            // The status glyph gets its own bold 10 sp span so it can take a color different from
            // the timestamp.
            if (status != null) {
                append(" ")
                withStyle(SpanStyle(color = statusColor, fontSize = 10.sp, fontWeight = FontWeight.Bold)) {
                    append(statusGlyph(status))
                }
            }
        }
    }
}

/**
 * Delivered and Read map to the same double check; only the color chosen in statusColor tells them
 * apart.
 */
private fun statusGlyph(status: MessageStatus): String = when (status) {
    MessageStatus.Sending -> "…"
    MessageStatus.Sent -> "✓"
    MessageStatus.Delivered -> "✓✓"
    MessageStatus.Read -> "✓✓"
}

/**
 * Only Read switches to inversePrimary. Every other status uses onPrimary, the same as the
 * outgoing bubble's meta color.
 */
@Composable
private fun statusColor(status: MessageStatus): Color {
    val scheme = MaterialTheme.colorScheme
    return when (status) {
        MessageStatus.Read -> scheme.inversePrimary
        MessageStatus.Delivered -> scheme.onPrimary
        MessageStatus.Sent -> scheme.onPrimary
        MessageStatus.Sending -> scheme.onPrimary
    }
}

/**
 * Centered label on a 6% onSurface tint. The caller's modifier applies to the tinted surface, not
 * to the full-width centering box.
 */
@Composable
private fun SystemBubble(text: String, modifier: Modifier) {
    val scheme = MaterialTheme.colorScheme
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        Surface(
            modifier = modifier,
            shape = bubbleShapeSystem,
            color = scheme.onSurface.copy(alpha = 0.06f),
        ) {
            Text(
                text = text,
                modifier = Modifier.padding(horizontal = ElsalorSpacing.sm, vertical = 3.dp),
                color = scheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Medium),
            )
        }
    }
}

/**
 * Lays out one pill per reaction in list order, in a wrapping row with xs spacing both between
 * pills and between wrapped lines.
 */
@Composable
private fun ReactionsRow(
    reactions: List<BubbleReaction>,
    currentUserId: String,
    onReactionClick: ((String) -> Unit)?,
    isOutgoing: Boolean,
    modifier: Modifier = Modifier,
) {
    val pillShape = RoundedCornerShape(16.dp)
    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(ElsalorSpacing.xs),
        verticalArrangement = Arrangement.spacedBy(ElsalorSpacing.xs),
    ) {
        val scheme = MaterialTheme.colorScheme
        reactions.forEach { reaction ->
            val mine = currentUserId in reaction.userIds
            // On an outgoing bubble the user's own pill inverts to primary content on an onPrimary
            // fill, and other pills use onPrimary on an 18% onPrimary tint. On an incoming bubble
            // the user's own pill is filled primary with onPrimary content, and other pills use
            // onSurface on surface.
            val ink = when {
                isOutgoing && mine -> scheme.primary
                isOutgoing && !mine -> scheme.onPrimary
                !isOutgoing && mine -> scheme.onPrimary
                else -> scheme.onSurface
            }
            val bg = when {
                isOutgoing && mine -> scheme.onPrimary
                isOutgoing && !mine -> scheme.onPrimary.copy(alpha = 0.18f)
                !isOutgoing && mine -> scheme.primary
                else -> scheme.surface
            }
            val border = when {
                // On outgoing bubbles the user's own pill gets a fully transparent border and
                // other pills a 45% onPrimary one. On incoming bubbles the border is primary for
                // the user's own pill and a half-transparent outline otherwise.
                isOutgoing -> scheme.onPrimary.copy(alpha = if (mine) 0f else 0.45f)
                mine -> scheme.primary
                else -> scheme.outline.copy(alpha = 0.5f)
            }
            // Keying remember on the callback and the reaction builds a new lambda only when
            // either changes, so clickable is not handed a fresh instance on every recomposition.
            val onClick: () -> Unit = remember(onReactionClick, reaction) {
                { onReactionClick?.invoke(reaction.emoji) }
            }
            // Clipping before border and clickable keeps the border and the press feedback inside
            // the rounded pill. The click is disabled when no callback is given.
            Surface(
                modifier = Modifier
                    .clip(pillShape)
                    .border(BorderStroke(1.dp, border), pillShape)
                    .clickable(enabled = onReactionClick != null, onClick = onClick),
                shape = pillShape,
                color = bg,
                contentColor = ink,
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = ElsalorSpacing.sm, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text(
                        text = reaction.emoji,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    // A count of 1 or less shows the emoji alone.
                    if (reaction.count > 1) {
                        Text(
                            text = reaction.count.toString(),
                            style = MaterialTheme.typography.labelMedium,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Public wrapper that exposes the reaction row with the same coloring rules, so reactions can be
 * placed outside a bubble.
 */
@Composable
fun ElsalorBubbleReactions(
    reactions: List<BubbleReaction>,
    isOutgoing: Boolean,
    currentUserId: String = "",
    onReactionClick: ((String) -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    ReactionsRow(
        reactions = reactions,
        currentUserId = currentUserId,
        onReactionClick = onReactionClick,
        isOutgoing = isOutgoing,
        modifier = modifier,
    )
}
