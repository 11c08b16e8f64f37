/*
 * Turns a long-press drag over a chat list into a message range selection. Dragging reports each
 * new set through onSelection, and holding the pointer near an edge scrolls the list. The gesture
 * callbacks find the message under the pointer with messageIdAt, then extendToY builds the new
 * selection from it, the anchor and the selection present at drag start. A LaunchedEffect keyed on
 * the pointer position runs the edge scrolling and re-extends after each step. dragAnchorId,
 * dragPosition and dragBaseIds hold one drag's state, which must be set in onDragStart and cleared
 * when it ends.
 */
package app.elsalor.messenger.feature.chat

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import app.elsalor.messenger.feature.chat.model.ChatListItem
import kotlin.math.abs
import kotlin.math.max

// A long press on a message anchors a range selection at it; dragging extends
// the range to the message under the pointer and auto-scrolls the list while
// the pointer stays near the top or bottom edge.
@Composable
fun Modifier.messageDragSelection(
    listState: LazyListState,
    enabled: Boolean,
    items: List<ChatListItem>,
    excludedIds: Set<String>,
    selectedIds: Set<String>,
    bottomInsetPx: Int,
    onDragging: (Boolean) -> Unit,
    onSelection: (Set<String>, String) -> Unit,
): Modifier {
    // Wrapped in rememberUpdatedState because the pointerInput block is keyed only on listState
    // and outlives recompositions; reading .value gives it the latest items instead of those
    // captured when it started.
    val selectableMessages = rememberUpdatedState(
        items
            .filterIsInstance<ChatListItem.Message>()
            .map { it.message }
            .filter { it.isSelectableMessage() && it.id !in excludedIds }
    )
    // Maps list item keys to message ids so visible layout entries can be matched back to
    // messages.
    val itemKeyToMessageId = rememberUpdatedState(
        items.filterIsInstance<ChatListItem.Message>().associate { it.key to it.message.id }
    )
    val currentSelectedIds = rememberUpdatedState(selectedIds)
    val currentOnSelection = rememberUpdatedState(onSelection)
    val currentOnDragging = rememberUpdatedState(onDragging)
    val currentBottomInset = rememberUpdatedState(bottomInsetPx)
    val haptics = LocalHapticFeedback.current
    val autoScrollZonePx = with(LocalDensity.current) { 56.dp.toPx() }
    var dragPosition by remember { mutableStateOf<Offset?>(null) }
    var dragAnchorId by remember { mutableStateOf<String?>(null) }
    // The selection held when the drag began; each extension is computed from it again rather than
    // from the previous step's result.
    var dragBaseIds by remember { mutableStateOf<Set<String>>(emptySet()) }

    // Id of the selectable message whose visible bounds are closest to y.
    fun messageIdAt(y: Float): String? {
        // The bottom inset is subtracted so the area it covers does not count; the floor of 1
        // keeps the clamp range valid when the list has no height yet.
        val viewportHeight = max(
            listState.layoutInfo.viewportSize.height - currentBottomInset.value,
            1
        )
        // Clamping lets a pointer above or below the list still pick the nearest edge message.
        val clampedY = y.coerceIn(0f, viewportHeight - 1f)
        // A set of the current selectable ids, used to skip visible items such as excluded or
        // non-message rows.
        val selectableIds = selectableMessages.value.mapTo(HashSet()) { it.id }
        return listState.layoutInfo.visibleItemsInfo
            .filter { visibleItem ->
                visibleItem.key
                    .let { key -> (key as? String)?.let(itemKeyToMessageId.value::get) }
                    ?.let { it in selectableIds } == true
            }
            .minByOrNull { visibleItem ->
                when {
                    // Distance is zero inside an item and the gap to its nearest edge outside; for
                    // offset 100 and size 50, y=170 gives 20.
                    clampedY < visibleItem.offset -> visibleItem.offset - clampedY
                    clampedY > visibleItem.offset + visibleItem.size -> {
                        clampedY - visibleItem.offset - visibleItem.size
                    }
                    else -> 0f
                }
            }
            ?.key
            ?.let { key -> (key as? String)?.let(itemKeyToMessageId.value::get) }
    }

    fun extendToY(y: Float) {
        // Does nothing until a drag has anchored on a message or when no selectable message is
        // visible.
        val anchorId = dragAnchorId ?: return
        val activeId = messageIdAt(y) ?: return
        val nextSelection = selectMessageIds(
            selectableMessages.value,
            dragBaseIds,
            activeId,
            anchorId
        )
        currentOnSelection.value(nextSelection, anchorId)
    }

    // Keyed on dragPosition, so every pointer move cancels the running loop and starts one with
    // the new y.
    LaunchedEffect(enabled, dragPosition) {
        val touchPosition = dragPosition ?: return@LaunchedEffect
        // A drag that began away from any selectable message never scrolls.
        if (!enabled || dragAnchorId == null) return@LaunchedEffect
        val y = touchPosition.y
        while (true) {
            val viewportHeight = max(
                listState.layoutInfo.viewportSize.height - currentBottomInset.value,
                1
            ).toFloat()
            // Speed grows linearly up to 18px per frame across the 56dp zone; with a 112px zone,
            // y=28 gives -(84/112)*18 = -13.5.
            val delta = when {
                y < autoScrollZonePx -> -((autoScrollZonePx - y) / autoScrollZonePx)
                    .coerceIn(0f, 1f) * 18f
                // For a 1000px viewport and a 112px zone, y=950 gives (62/112)*18 ≈ 9.96 downward.
                y > viewportHeight - autoScrollZonePx ->
                    (((y - viewportHeight + autoScrollZonePx) / autoScrollZonePx)
                        .coerceIn(0f, 1f) * 18f)
                else -> 0f
            }
            if (delta == 0f) break

            // Waits one frame so scrolling advances at one step per frame.
            withFrameNanos { }
            val consumed = listState.scrollBy(delta)
            // Stops once the list cannot scroll further in that direction.
            if (abs(consumed) < 0.1f) break
            // The finger has not moved but the content under it has, so the selection is extended
            // again.
            extendToY(y)
        }
    }

    // When disabled no gesture handler is attached, so no drag state can be set.
    return if (!enabled) {
        this
    } else {
        this.pointerInput(listState) {
            try {
                detectDragGesturesAfterLongPress(
                    onDragStart = { start ->
                        dragAnchorId = messageIdAt(start.y)
                        if (dragAnchorId != null) {
                            // Only a press landing on a selectable message starts a selection
                            // drag.
                            currentOnDragging.value(true)
                            dragBaseIds = currentSelectedIds.value
                            dragPosition = start
                            extendToY(start.y)
                            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                        }
                    },
                    onDragEnd = {
                        dragPosition = null
                        dragAnchorId = null
                        currentOnDragging.value(false)
                    },
                    onDragCancel = {
                        dragPosition = null
                        dragAnchorId = null
                        currentOnDragging.value(false)
                    },
                    onDrag = { change, _ ->
                        if (dragAnchorId != null) {
                            // The change is consumed only during an anchored drag.
                            change.consume()
                            dragPosition = change.position
                            extendToY(change.position.y)
                        }
                    }
                )
            } finally {
                // Reset the drag state however the gesture detection ends.
                dragPosition = null
                dragAnchorId = null
                currentOnDragging.value(false)
            }
        }
    }
}
