/*
 * Renders a poll as a chat bubble and turns a tap on any option into a complete new vote list
 * passed to onVote. PollBubble picks colors from the message direction, works out the user's picks
 * from poll.myVotes, and decides whether result bars and counts appear. Each option row draws a
 * PollOptionMarker, which is a rounded square for multiple choice and a circle otherwise. No state
 * is kept here, so a vote only shows once the caller supplies an updated Poll.
 */
package app.elsalor.messenger.feature.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.elsalor.messenger.core.common.model.Poll
import app.elsalor.messenger.core.common.model.PollOption

/**
 * A poll rendered inside a message bubble: question, options with live result
 * bars once the user has voted (or the poll is closed), vote totals. A single
 * tap sends a vote immediately.
 */
@Composable
fun PollBubble(
    poll: Poll,
    isOutgoing: Boolean,
    onVote: ((List<String>) -> Unit)?,
    onLongClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Outgoing bubbles use primary/onPrimary and incoming ones use surfaceVariant/onSurface. Every
    // other color below is derived from content, so text, borders and bars stay readable on either
    // background.
    val container = if (isOutgoing) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant
    val content = if (isOutgoing) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface
    // muted is the content color at 70% alpha, used for secondary text, vote counts and the
    // outline of unselected markers.
    val muted = content.copy(alpha = 0.7f)
    // A set serves the membership check made once per option row, while hasVoted reads the list
    // directly.
    val voted = poll.myVotes.toSet()
    val hasVoted = poll.myVotes.isNotEmpty()
    // Results show once the user has any vote or the poll is closed, so an open poll the user
    // hasn't voted in lists options without bars or counts.
    val showResults = hasVoted || poll.isClosed
    // The first matching case wins: a closed poll always reads as final results, and an anonymous
    // poll shows the anonymous label even when it allows several answers.
    val kindLabel = when {
        poll.isClosed -> stringResource(R.string.chat_poll_final_results)
        poll.isAnonymous -> stringResource(R.string.chat_poll_anonymous)
        poll.allowsMultiple -> stringResource(R.string.chat_poll_choose_multiple)
        else -> stringResource(R.string.chat_poll_choose_one)
    }
    Surface(
        modifier = modifier.widthIn(min = 240.dp, max = 300.dp),
        shape = RoundedCornerShape(18.dp),
        color = container,
        contentColor = content,
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                text = "📊 $kindLabel",
                style = MaterialTheme.typography.labelSmall,
                color = muted,
            )
            Text(
                text = poll.question,
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.SemiBold,
                color = content,
            )
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                poll.options.forEach { option ->
                    val picked = option.id in voted
                    // This is the share of voters rather than of votes, so with multiple choice
                    // the bars need not sum to 1; for example, 3 of 4 voters gives 0.75. It is
                    // clamped to 0..1 and set to 0 when nobody has voted, which avoids dividing by
                    // zero.
                    val ratio = if (poll.totalVoters > 0) {
                        (option.voteCount.toFloat() / poll.totalVoters).coerceIn(0f, 1f)
                    } else {
                        0f
                    }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(content.copy(alpha = 0.12f))
                            .then(
                                if (picked) {
                                    // A 2dp border in the content color marks each option the user
                                    // has chosen, on top of the filled marker.
                                    Modifier.border(2.dp, content, RoundedCornerShape(12.dp))
                                } else {
                                    Modifier
                                },
                            )
                            .clickable(
                                enabled = onVote != null && !poll.isClosed,
                                // Single tap = immediate vote for that option.
                                onClick = {
                                    onVote?.invoke(
                                        when {
                                            // The callback gets the whole new selection, not a
                                            // single option. In multiple mode, tapping a picked
                                            // option removes it and tapping another adds it. In
                                            // single mode, tapping the picked option clears the
                                            // vote and tapping another replaces it. With myVotes
                                            // [a], tapping b gives [b] in single mode and [a, b]
                                            // in multiple mode. Rows don't respond when onVote is
                                            // null or the poll is closed.
                                            poll.allowsMultiple && picked -> poll.myVotes - option.id
                                            poll.allowsMultiple -> poll.myVotes + option.id
                                            picked -> emptyList()
                                            else -> listOf(option.id)
                                        },
                                    )
                                },
                            )
                            .padding(horizontal = 10.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Colors invert when selected: the marker is filled with the content color
                        // and its check is tinted with the container color.
                        PollOptionMarker(
                            selected = picked,
                            multiple = poll.allowsMultiple,
                            accent = content,
                            muted = muted,
                            onAccent = container,
                        )
                        // weight(1f) gives the text and bar the width left over after the marker
                        // and the count.
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                            Text(
                                text = option.text,
                                style = MaterialTheme.typography.bodyMedium,
                                color = content,
                            )
                            if (showResults) {
                                // A 4dp track at 18% alpha holds an inner bar in the full content
                                // color, filled to ratio of the track's width.
                                Box(
                                    Modifier
                                        .fillMaxWidth()
                                        .clip(RoundedCornerShape(50))
                                        .background(content.copy(alpha = 0.18f))
                                        .size(0.dp, 4.dp),
                                ) {
                                    // Relative width via a fraction of the track's width.
                                    Box(
                                        Modifier
                                            .fillMaxWidth(ratio)
                                            .size(0.dp, 4.dp)
                                            .clip(RoundedCornerShape(50))
                                            .background(content),
                                    )
                                }
                            }
                        }
                        // The option's raw vote count sits beside its bar and is hidden under the
                        // same condition.
                        if (showResults) {
                            Text(
                                text = "${option.voteCount}",
                                style = MaterialTheme.typography.labelMedium,
                                fontWeight = FontWeight.SemiBold,
                                color = muted,
                            )
                        }
                    }
                }
            }
            // The footer counts voters, using a plural resource when there is at least one and a
            // separate string for zero.
            Text(
                text = if (poll.totalVoters > 0) {
                    pluralStringResource(R.plurals.chat_poll_votes, poll.totalVoters, poll.totalVoters)
                } else {
                    stringResource(R.string.chat_poll_no_votes)
                },
                style = MaterialTheme.typography.labelSmall,
                color = muted,
            )
        }
    }
}

/**
 * Draws the 18dp choice marker, a rounded square when several answers are allowed and a circle
 * otherwise. A selected marker is filled with accent and carries a 12dp check tinted onAccent. An
 * unselected one is only outlined in muted, using the same shape so the border follows the clip.
 */
@Composable
private fun PollOptionMarker(selected: Boolean, multiple: Boolean, accent: Color, muted: Color, onAccent: Color) {
    val shape = if (multiple) RoundedCornerShape(5.dp) else CircleShape
    Box(
        modifier = Modifier
            .size(18.dp)
            .clip(shape)
            .then(
                if (selected) Modifier.background(accent) else Modifier.border(2.dp, muted, shape),
            ),
        contentAlignment = Alignment.Center,
    ) {
        if (selected) {
            Icon(
                imageVector = Icons.Default.Check,
                contentDescription = null,
                tint = onAccent,
                modifier = Modifier.size(12.dp),
            )
        }
    }
}
