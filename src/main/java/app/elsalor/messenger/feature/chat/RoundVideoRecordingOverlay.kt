/*
 * Draws a full-screen overlay for recording a round video: a caller-supplied camera preview
 * clipped to a circle, above a bottom bar holding camera controls, a running timer and a
 * record/send button. All recording state comes in as parameters, and every user action goes back
 * out through callbacks. The only local state is a horizontal drag offset used for
 * swipe-to-cancel. It is built up by a drag handler attached only while the recording is locked,
 * reset when the lock is released, and shown as a pending-cancel hint once it passes half the
 * cancel distance.
 */
package app.elsalor.messenger.feature.chat

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.FlashOff
import androidx.compose.material.icons.filled.FlashOn
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

private val RecordButtonColor = Color(0xFF7B5EA7)
private val OverlayBarColor = Color(0xCC000000)
private val PreviewSize = 264.dp
private val BarHeight = 80.dp
/**
 * Leftward drag distance on the locked bar that triggers onCancel; half of it switches the hint
 * into its pending state.
 */
private val CancelThresholdDp = 72.dp

@Composable
fun RoundVideoRecordingOverlay(
    durationMs: Long,
    isRecording: Boolean,
    isLocked: Boolean,
    isFrontCamera: Boolean,
    isTorchOn: Boolean,
    onToggleCamera: () -> Unit,
    onToggleTorch: () -> Unit,
    onCancel: () -> Unit,
    onSend: () -> Unit,
    previewContent: @Composable () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Accumulated horizontal drag in pixels, kept at zero or below; only leftward movement counts
    // toward cancelling.
    var lockedDragX by remember { mutableFloatStateOf(0f) }
    val density = LocalDensity.current
    val cancelThresholdPx = with(density) { CancelThresholdDp.toPx() }

    // Clears any leftover drag when the lock is dropped, so a half-finished swipe does not leave
    // the pending hint showing.
    LaunchedEffect(isLocked) {
        if (!isLocked) lockedDragX = 0f
    }

    Box(modifier = modifier.fillMaxSize()) {
        // Circular preview — centered above the bottom bar
        Box(
            modifier = Modifier
                .align(Alignment.Center)
                .padding(bottom = BarHeight)
                .size(PreviewSize)
                .clip(CircleShape),
        ) { previewContent() }

        // Bottom bar with controls; when locked, a left swipe on it cancels the recording
        Row(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(BarHeight)
                .background(OverlayBarColor)
                .padding(horizontal = 16.dp)
                .then(
                    if (isLocked) {
                        // The detector exists only while isLocked is true; when unlocked the bar
                        // gets a plain Modifier and ignores drags.
                        Modifier.pointerInput(Unit) {
                            detectHorizontalDragGestures(
                                onDragEnd = { lockedDragX = 0f },
                                onDragCancel = { lockedDragX = 0f },
                            ) { change, dragAmount ->
                                lockedDragX = (lockedDragX + dragAmount).coerceAtMost(0f)
                                // Adding each delta and clamping at 0 means a rightward drag can
                                // undo leftward progress but never bank extra credit. At density 2
                                // the threshold is 144 px, so a 100 px swipe left then 60 px right
                                // leaves -40 px and no cancel.
                                if (lockedDragX <= -cancelThresholdPx) {
                                    change.consume()
                                    lockedDragX = 0f
                                    onCancel()
                                } else if (dragAmount < 0f) {
                                    // Only leftward moves are consumed here, so rightward motion
                                    // below the threshold stays available to other handlers.
                                    change.consume()
                                }
                            }
                        }
                    } else {
                        Modifier
                    },
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Left: camera controls pill
            CameraControlsPill(
                isFrontCamera = isFrontCamera,
                isTorchOn = isTorchOn,
                isRecording = isRecording,
                onToggleCamera = onToggleCamera,
                onToggleTorch = onToggleTorch,
            )

            // Two equal-weight spacers split the free width evenly on both sides of the timer
            // area, placing it midway between the pill and the button.
            Spacer(Modifier.weight(1f))

            // Center: timer + swipe hint
            RecordingTimerArea(
                durationMs = durationMs,
                isLocked = isLocked,
                cancelPending = lockedDragX <= -cancelThresholdPx / 2f,
            )

            Spacer(Modifier.weight(1f))

            // Right: record / send button
            val snapshot = Modifier
                .size(56.dp)
                .clip(CircleShape)
                .background(RecordButtonColor)
                .then(if (isLocked) Modifier.clickable(onClick = onSend) else Modifier)
            // The button takes clicks only when locked, and its icon switches from the camera to
            // send; unlocked, it just marks that recording is in progress.
            Box(modifier = snapshot, contentAlignment = Alignment.Center) {
                Icon(
                    imageVector = if (isLocked) Icons.AutoMirrored.Filled.Send else Icons.Default.Videocam,
                    contentDescription = if (isLocked) "Send circle" else "Recording",
                    modifier = Modifier.size(28.dp),
                    tint = Color.White,
                )
            }
        }
    }
}

@Composable
private fun CameraControlsPill(
    isFrontCamera: Boolean,
    isTorchOn: Boolean,
    isRecording: Boolean,
    onToggleCamera: () -> Unit,
    onToggleTorch: () -> Unit,
) {
    // Switching camera is allowed only before recording starts.
    val canSwitchCamera = !isRecording
    // The torch is also disabled on the front camera. Each disabled button is dimmed to 0.38 alpha
    // in addition to IconButton's own disabled state.
    val canToggleTorch = !isFrontCamera && !isRecording
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(Color(0xFF1A1A1A))
            .padding(horizontal = 4.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(
            onClick = onToggleCamera,
            modifier = Modifier.size(40.dp),
            enabled = canSwitchCamera,
        ) {
            Icon(
                imageVector = Icons.Default.Cameraswitch,
                contentDescription = "Перевернуть камеру",
                modifier = Modifier.size(22.dp),
                tint = Color.White.copy(alpha = if (canSwitchCamera) 1f else 0.38f),
            )
        }
        Spacer(Modifier.width(2.dp))
        IconButton(
            onClick = onToggleTorch,
            modifier = Modifier.size(40.dp),
            enabled = canToggleTorch,
        ) {
            Icon(
                imageVector = if (isTorchOn) Icons.Default.FlashOn else Icons.Default.FlashOff,
                contentDescription = if (isTorchOn) "Flash on" else "Flash off",
                modifier = Modifier.size(22.dp),
                tint = Color.White.copy(alpha = if (canToggleTorch) 1f else 0.38f),
            )
        }
    }
}

@Composable
private fun RecordingTimerArea(
    durationMs: Long,
    isLocked: Boolean,
    cancelPending: Boolean,
) {
    // The red dot's alpha runs 0.5 → 1 over 600 ms and then reverses, for as long as this area
    // stays composed.
    val infiniteTransition = rememberInfiniteTransition(label = "overlayRecordPulse")
    val dotAlpha by infiniteTransition.animateFloat(
        initialValue = 0.5f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(600),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "overlayDotAlpha",
    )
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(Color.Red.copy(alpha = dotAlpha)),
            )
            Spacer(Modifier.width(6.dp))
            Text(
                text = formatOverlayDuration(durationMs),
                color = Color.White,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // The hint turns red once RoundVideoRecordingOverlay reports the drag past half the cancel
        // distance; the overlay performs the actual cancel itself when the full distance is
        // reached.
        Text(
            text = if (cancelPending) "Release to cancel" else "< Slide left to cancel",
            color = if (cancelPending) Color.Red else Color.White.copy(alpha = 0.7f),
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * Formats elapsed time as "M:SS" from one minute on, and below that as "0:SS,t" with tenths of a
 * second after a comma.
 */
private fun formatOverlayDuration(durationMs: Long): String {
    // Negative durations are treated as 0, so the output never carries a minus sign.
    val totalSeconds = durationMs.coerceAtLeast(0L) / 1000L
    val tenths = (durationMs.coerceAtLeast(0L) % 1000L) / 100L
    val seconds = totalSeconds % 60L
    val minutes = totalSeconds / 60L
    // For example, 75,000 ms gives minutes 1 and seconds 15, so "1:15", and tenths are dropped.
    // 5,432 ms gives minutes 0, so it falls through to "0:05,4".
    if (minutes > 0L) return String.format("%d:%02d", minutes, seconds)
    return String.format("0:%02d,%d", seconds, tenths)
}
