package app.elsalor.messenger.core.designsystem.component

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * Sheet that slides up over a dimmed backdrop. Dragging it down past a quarter of the screen, a
 * fast fling, a tap on the backdrop or Back slide it out and then call onDismiss.
 */
@Composable
fun ElsalorBottomSheet(
    onDismiss: () -> Unit,
    title: String? = null,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    val scope = rememberCoroutineScope()
    val backdropAlpha = remember { Animatable(0f) }
    val density = LocalDensity.current
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val dismissedOffsetPx = with(density) { maxHeight.toPx() }
        val sheetMaxHeight = maxHeight * 0.92f
        val offsetY = remember { Animatable(dismissedOffsetPx) }
        val dismiss: () -> Unit = {
            scope.launch {
                launch { fadeBackdropOut(backdropAlpha) }
                offsetY.animateTo(dismissedOffsetPx, tween(durationMillis = 200, easing = FastOutLinearInEasing))
                onDismiss()
            }
        }
        Dialog(
            onDismissRequest = dismiss,
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            LaunchedEffect(Unit) {
                launch { backdropAlpha.animateTo(0.36f, tween(durationMillis = 220)) }
                offsetY.animateTo(0f, spring(dampingRatio = 1f, stiffness = 400f))
            }
            Box(Modifier.fillMaxSize()) {
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = backdropAlpha.value))
                        .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = dismiss),
                )
                Surface(
                    modifier = modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .offset { IntOffset(0, offsetY.value.roundToInt()) }
                        .draggable(
                            orientation = Orientation.Vertical,
                            state = rememberDraggableState { delta ->
                                scope.launch { offsetY.snapTo((offsetY.value + delta).coerceIn(0f, dismissedOffsetPx)) }
                            },
                            onDragStopped = dragStopped { velocity ->
                                if (offsetY.value > dismissedOffsetPx / 4 || velocity > 1500f) {
                                    dismiss()
                                } else {
                                    scope.launch { offsetY.animateTo(0f, spring(dampingRatio = 1f, stiffness = 400f)) }
                                }
                            },
                        ),
                    shape = RoundedCornerShape(topStart = ElsalorRadius.xl, topEnd = ElsalorRadius.xl),
                    color = MaterialTheme.colorScheme.surface,
                ) {
                    Column(Modifier.navigationBarsPadding().heightIn(max = sheetMaxHeight)) {
                        ElsalorDragHandle()
                        if (title != null) {
                            Text(
                                text = title,
                                style = MaterialTheme.typography.titleMedium,
                                modifier = Modifier.padding(horizontal = ElsalorSpacing.md, vertical = ElsalorSpacing.xs),
                            )
                        }
                        content()
                    }
                }
            }
        }
    }
}

/** Short rounded bar at the top of a sheet. */
@Composable
fun ElsalorDragHandle(modifier: Modifier = Modifier) {
    Box(modifier.fillMaxWidth().padding(vertical = ElsalorSpacing.xs), contentAlignment = Alignment.Center) {
        Box(
            Modifier
                .size(width = 36.dp, height = 4.dp)
                .background(MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f), RoundedCornerShape(ElsalorRadius.pill)),
        )
    }
}
