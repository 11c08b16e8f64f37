package app.elsalor.messenger.feature.chatlist

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import app.elsalor.messenger.core.designsystem.component.ElsalorChatListItem
import app.elsalor.messenger.feature.chatlist.model.ChatItem
import kotlin.math.roundToInt

@Composable
private fun SwipeableChatListItem(
    item: ChatItem,
    isActionsOpen: Boolean,
    onActionsOpenChange: (Boolean) -> Unit,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onPin: (() -> Unit)?,
    onMute: (() -> Unit)?,
    onDeleteRequest: (() -> Unit)?
) {
    // Swiping is allowed only when at least one action callback is given. Null callbacks also drop
    // their buttons from the width below.
    val canSwipe = onPin != null || onMute != null || onDeleteRequest != null
    val actionWidth = 96.dp
    // Each present action adds 96dp, so three actions give 288dp and one gives 96dp.
    val actionsWidth = actionWidth * listOfNotNull(onPin, onMute, onDeleteRequest).size
    val actionsWidthPx = with(LocalDensity.current) { actionsWidth.toPx() }
    // Keyed on the chat id so a row reused for another chat starts closed rather than keeping the
    // old offset.
    val offsetX = remember(item.id) { mutableFloatStateOf(0f) }

    // Keeps the offset in step with the caller's open state and re-snaps when the action count
    // changes the width.
    LaunchedEffect(isActionsOpen, actionsWidthPx, canSwipe) {
        offsetX.floatValue = if (isActionsOpen && canSwipe) -actionsWidthPx else 0f
    }

    Box(modifier = Modifier.fillMaxWidth()) {
        // Drawn first, so the actions sit beneath the row and show only where it slides left.
        ChatListSwipeActions(
            item.isPinned,
            item.isMuted,
            actionWidth,
            onPin,
            onMute,
            onDeleteRequest,
            modifier = Modifier.matchParentSize()
        )
        // The opaque background hides the actions while the offset is zero.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .offset { IntOffset(offsetX.floatValue.roundToInt(), 0) }
                .background(MaterialTheme.colorScheme.background)
                .pointerInput(canSwipe, actionsWidthPx) {
                    // With no actions, drags are not detected and the row stays at zero.
                    if (!canSwipe || actionsWidthPx <= 0f) return@pointerInput
                    // The offset stays between minus the actions width and zero. With a 300px
                    // width, a release at -105px or further opens the actions.
                    detectHorizontalDragGestures(
                        onHorizontalDrag = { change, dragAmount ->
                            change.consume()
                            offsetX.floatValue = (offsetX.floatValue + dragAmount).coerceIn(-actionsWidthPx, 0f)
                        },
                        onDragCancel = {
                            offsetX.floatValue = if (isActionsOpen) -actionsWidthPx else 0f
                        },
                        onDragEnd = {
                            // Snap open once dragged past 35% of the actions width
                            val openThreshold = -actionsWidthPx * 0.35f
                            val shouldOpen = offsetX.floatValue <= openThreshold
                            offsetX.floatValue = if (shouldOpen) -actionsWidthPx else 0f
                            onActionsOpenChange(shouldOpen)
                        }
                    )
                }
        ) {
            ElsalorChatListItem(
                title = item.name,
                preview = previewText(item),
                time = if (item.preview.isBlank()) "" else item.timestamp,
                onClick = onClick,
                onLongClick = onLongClick,
                displayName = item.name,
                avatarUrl = item.avatarUrl,
                unreadCount = item.unreadCount,
                isOnline = item.isOnline,
                isPinned = item.isPinned,
                isMuted = item.isMuted,
                isBlocked = item.isBlocked,
                isChannel = item.isChannel,
                isLastMessageOutgoing = item.isLastMessageOutgoing,
                isLastMessageRead = item.isLastMessageRead,
                draftPrefix = if (item.isDraft) stringResource(R.string.chatlist_draft_prefix) else null
            )
        }
    }
}
