/*
 * Draws a bottom sheet inside a full-window Dialog. A black backdrop and a Surface are stacked in
 * a BoxWithConstraints, and the Surface is moved vertically by an Animatable offset. That offset
 * runs from 0 (expanded) to the container height in pixels (hidden). On entry the backdrop fades
 * in while the sheet is snapped to 0. Drag deltas, the release decision and closing all launch
 * coroutines on one composition scope. Those coroutines hand the offset and both bounds to
 * dragSheet, snapToAnchor and dismissSheet.
 */
package app.elsalor.messenger.core.designsystem.component

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.elsalor.messenger.core.designsystem.theme.ElsalorRadius
import app.elsalor.messenger.core.designsystem.theme.ElsalorSpacing
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/** The small bar at the top of a sheet that shows it can be dragged. */
@Composable
fun ElsalorDragHandle(modifier: Modifier = Modifier) {
    // A 36 by 4 dp pill in onSurfaceVariant at 40% alpha, with xs padding above and below.
    Box(
        modifier = modifier
            .padding(vertical = ElsalorSpacing.xs)
            .width(36.dp)
            .height(4.dp)
            .background(MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f), RoundedCornerShape(ElsalorRadius.pill)),
    )
}

/**
 * The design system's bottom sheet: slides up over a dimmed backdrop, follows a drag, and closes
 * when dragged down past a quarter of its travel, flung down, or when the backdrop is tapped.
 */
@Composable
fun ElsalorBottomSheet(
    onDismiss: () -> Unit,
    title: String? = null,
    content: @Composable () -> Unit,
) {
    // Click and drag callbacks are not suspending, so each animation they start is launched in
    // this scope, which is tied to the sheet's composition.
    val scope = rememberCoroutineScope()
    // Kept outside BoxWithConstraints and starting fully transparent; fadeBackdropIn raises it on
    // entry and dismissSheet receives it on close.
    val backdropAlpha = remember { Animatable(0f) }
    // Full width and not fitted to system windows, so the sheet can draw edge to edge. A back
    // press calls onDismiss directly, without the close animation.
    Dialog(
        onDismissRequest = { onDismiss() },
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // The hidden offset equals the container height in pixels. For example, 800dp at
            // density 2.75 gives 2200px, which places the sheet just below the bottom edge.
            val dismissedOffsetPx = with(LocalDensity.current) { maxHeight.toPx() }
            val expandedOffsetPx = 0f
            // Remembered once, so the sheet first composes at the hidden offset before anything
            // moves it.
            val offsetY = remember { Animatable(dismissedOffsetPx) }
            // Shared by the backdrop tap and the drag-release path; it hands the offset, hidden
            // bound, onDismiss and backdrop to dismissSheet.
            val close: () -> Unit = {
                scope.launch { dismissSheet(scope, offsetY, dismissedOffsetPx, onDismiss, backdropAlpha) }
            }
            // Runs once on entry. The backdrop fade is a child launch, so it runs alongside
            // snapToAnchor moving the sheet to 0.
            LaunchedEffect(Unit) {
                launch { fadeBackdropIn(backdropAlpha) }
                snapToAnchor(offsetY, expandedOffsetPx)
            }
            // Fills the box beneath the sheet, its black alpha read from backdropAlpha. The tap
            // shows no ripple and closes the sheet.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = backdropAlpha.value))
                    .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = close),
            )
            // The lambda form of offset reads offsetY during placement, so each animation frame
            // moves the sheet without rebuilding its content.
            Surface(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .offset { IntOffset(0, offsetY.value.roundToInt()) }
                    .draggable(
                        orientation = Orientation.Vertical,
                        state = rememberDraggableState { delta ->
                            scope.launch { dragSheet(offsetY, delta, expandedOffsetPx, dismissedOffsetPx) }
                        },
                        onDragStopped = dragStopped { velocity ->
                            if (velocity > 1500f || offsetY.value > dismissedOffsetPx / 4) {
                                // Taken when the release velocity exceeds 1500 px per second
                                // downward, or the sheet sits more than a quarter of its travel
                                // down. With 2200px of travel, that means an offset above 550px.
                                close()
                            } else {
                                // A slower, shorter drag springs the sheet back to the expanded
                                // offset of 0.
                                scope.launch { snapToAnchor(offsetY, expandedOffsetPx) }
                            }
                        },
                    ),
                shape = RoundedCornerShape(topStart = ElsalorRadius.xl, topEnd = ElsalorRadius.xl),
                color = MaterialTheme.colorScheme.surface,
            ) {
                // Because the dialog does not fit system windows, this padding keeps the content
                // above the navigation bar.
                Column(Modifier.navigationBarsPadding(), horizontalAlignment = Alignment.CenterHorizontally) {
                    ElsalorDragHandle()
                    // With a null title, no title row is drawn and the content follows the handle
                    // directly.
                    if (title != null) {
                        Text(
                            text = title,
                            style = MaterialTheme.typography.titleMedium,
                            modifier = Modifier.padding(ElsalorSpacing.md),
                        )
                    }
                    // The caller's content sits below the handle and optional title, inside the
                    // sheet's surface.
                    content()
                }
            }
        }
    }
}
