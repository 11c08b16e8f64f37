/*
 * Draws one row of a group call's participant list inside a lazy list, taking the participant from
 * an untyped list by index. The row shows an avatar, the display name and status marks for a muted
 * microphone, a disabled camera and active speech. Only the row of the current user reacts to
 * taps, which open that user's own sound and device settings.
 */
package app.elsalor.messenger.feature.calls

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.elsalor.messenger.core.common.model.GroupCallParticipant

@Composable
fun LazyItemScope.ParticipantListItem(
    items: List<*>,
    index: Int,
    currentUserId: String,
    onOwnSettings: () -> Unit,
) {
    // The list is untyped, so any element that is not a GroupCallParticipant throws a
    // ClassCastException here.
    val p = items[index] as GroupCallParticipant
    Row(
        Modifier
            .fillMaxWidth()
            .combinedClickable(
                enabled = p.userId == currentUserId,
                onLongClickLabel = stringResource(R.string.call_sound_and_devices),
                onLongClick = onOwnSettings,
                onClick = onOwnSettings,
            )
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the painter, the first destructured value, is used here.
        val (painter) = rememberCallAvatar(p.avatarUrl, p.userId)
        CallAvatar(
            name = p.displayName.ifEmpty { p.username },
            painter = painter,
            modifier = Modifier.size(40.dp),
        )
        Text(
            text = p.displayName.ifEmpty { p.username },
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyMedium,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each mark is independent, so a muted participant with the camera off shows both
            // icons.
            if (p.isMuted) {
                Icon(Icons.Default.MicOff, stringResource(R.string.group_call_microphone_off), modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f))
            }
            if (!p.isVideoEnabled) {
                Icon(Icons.Default.VideocamOff, stringResource(R.string.group_call_camera_off), modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f))
            }
            if (p.isSpeaking) {
                // The speaking dot is centred vertically on its own, unlike the top-aligned icons
                // beside it.
                Box(modifier = Modifier.size(8.dp).align(Alignment.CenterVertically).background(Color(0xFF4CAF50), CircleShape))
            }
        }
    }
}
