package app.elsalor.messenger.feature.chatlist

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

private fun swipeOffsetValue(state: MutableFloatState): Float = state.floatValue

// Turns the horizontal swipe offset into a pixel offset with no vertical shift.
private fun intOffsetFromState(
    state: MutableFloatState,
    offsetDensity: Density,
): IntOffset {
    // Rounds to the nearest pixel, so an offset of -12.6f becomes -13. A NaN offset makes
    // roundToInt throw.
    val px = swipeOffsetValue(state).roundToInt()
    return IntOffset(px, 0)
}

@Composable
@Suppress("LongParameterList", "LongMethod")
private fun ChatListSwipeActions(
    isPinned: Boolean,
    isMuted: Boolean,
    actionButtonWidth: Dp,
    onPin: (() -> Unit)?,
    onMute: (() -> Unit)?,
    onDeleteRequest: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    // Buttons sit against the trailing edge in the order pin, mute, delete. A null callback drops
    // its button, and the total width is the button count times actionButtonWidth.
    Row(
        modifier,
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (onPin != null) {
            SwipeActionButton(
                label = stringResource(if (isPinned) R.string.chatlist_action_unpin else R.string.chatlist_action_pin),
                icon = {
                    Icon(
                        imageVector = PinPixel24(),
                        tint = MaterialTheme.colorScheme.onTertiaryContainer,
                        modifier = Modifier.size(20.dp),
                        contentDescription = null,
                    )
                },
                width = actionButtonWidth,
                containerColor = MaterialTheme.colorScheme.tertiaryContainer,
                contentColor = MaterialTheme.colorScheme.onTertiaryContainer,
                onClick = onPin,
            )
        }
        // The label and icon show the action a tap performs. A muted chat shows Notifications with
        // the unmute label.
        if (onMute != null) {
            SwipeActionButton(
                label = stringResource(if (isMuted) R.string.chatlist_swipe_unmute else R.string.chatlist_swipe_mute),
                icon = {
                    Icon(
                        imageVector = if (isMuted) Icons.Filled.Notifications else Icons.Filled.NotificationsOff,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                    )
                },
                width = actionButtonWidth,
                containerColor = MaterialTheme.colorScheme.secondaryContainer,
                contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
                onClick = onMute,
            )
        }
        if (onDeleteRequest != null) {
            SwipeActionButton(
                label = stringResource(R.string.chatlist_swipe_delete),
                icon = {
                    Icon(
                        imageVector = Delete,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = Color.Unspecified,
                    )
                },
                width = actionButtonWidth,
                containerColor = MaterialTheme.colorScheme.errorContainer,
                contentColor = MaterialTheme.colorScheme.onErrorContainer,
                onClick = onDeleteRequest,
            )
        }
    }
}

@Composable
private fun SwipeActionButton(
    label: String,
    icon: @Composable () -> Unit,
    width: Dp,
    containerColor: Color,
    contentColor: Color,
    onClick: (() -> Unit)?,
) {
    val base = Modifier.width(width).fillMaxHeight().background(containerColor)
    // Keeps one lambda instance until onClick changes. A null onClick makes the lambda do nothing.
    val clickable = remember(onClick) { { onClick?.invoke() } }
    // The background is applied before clickable, so the whole width is coloured. Padding comes
    // after clickable, so the padded edge is still clickable. With a null onClick the button is
    // disabled rather than removed.
    base.clickable(enabled = onClick != null, onClick = clickable)
        .padding(horizontal = 8.dp)
        .let { m ->
            Column(
                modifier = m,
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The icon and text default to contentColor. The pin icon sets the same colour
                // explicitly.
                CompositionLocalProvider(LocalContentColor provides contentColor) {
                    icon()
                    // maxLines = 1 keeps long labels from wrapping inside the fixed-width button.
                    Text(
                        text = label,
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 1,
                    )
                }
            }
        }
}
