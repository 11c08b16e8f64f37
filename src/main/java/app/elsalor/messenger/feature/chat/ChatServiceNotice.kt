/*
 * Shows a chat service event as a centered, rounded notice in the message list. The string is
 * picked by event type and by whether the current user is the actor or the target. Unknown types
 * return early and draw nothing. The actor and target names are passed as format arguments, and a
 * generic member label replaces either one when it is null.
 */
package app.elsalor.messenger.feature.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import app.elsalor.messenger.core.common.model.ChatServiceEvent

@Composable
internal fun ChatServiceNotice(event: ChatServiceEvent, currentUserId: String) {
    val actorIsCurrent = event.actorId == currentUserId
    val targetIsCurrent = event.targetId == currentUserId
    val pattern = when (event.type) {
        "member_joined" -> if (actorIsCurrent) R.string.chat_event_member_joined_you else R.string.chat_event_member_joined_peer
        "wallpaper_changed" -> if (actorIsCurrent) R.string.chat_event_wallpaper_changed_you else R.string.chat_event_wallpaper_changed_peer
        "wallpaper_reset" -> if (actorIsCurrent) R.string.chat_event_wallpaper_reset_you else R.string.chat_event_wallpaper_reset_peer
        "member_left" -> if (actorIsCurrent) R.string.chat_event_member_left_you else R.string.chat_event_member_left_peer
        "member_added" -> if (actorIsCurrent) {
            R.string.chat_event_member_added_you
        } else if (targetIsCurrent) {
            R.string.chat_event_member_added_to_you
        } else {
            R.string.chat_event_member_added_peer
        }
        "member_removed" -> if (actorIsCurrent) {
            R.string.chat_event_member_removed_you
        } else if (targetIsCurrent) {
            R.string.chat_event_member_removed_to_you
        } else {
            R.string.chat_event_member_removed_peer
        }
        // Unknown event types render nothing.
        else -> return
    }
    // This label stands in for either name separately, so a known actor can still appear beside an
    // unknown target.
    val unknownName = stringResource(R.string.chat_event_member)
    // Both names are always supplied; a pattern that formats only the actor ignores the second
    // argument.
    val text = stringResource(pattern, event.actorName ?: unknownName, event.targetName ?: unknownName)
    // The box fills the row and centers the surface, so the pill is only as wide as its text plus
    // padding.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 28.dp, vertical = 5.dp),
        contentAlignment = Alignment.Center,
    ) {
        Surface(
            shape = RoundedCornerShape(18.dp),
            color = MaterialTheme.colorScheme.surfaceVariant,
            contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
        ) {
            Text(
                text = text,
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp),
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
            )
        }
    }
}
