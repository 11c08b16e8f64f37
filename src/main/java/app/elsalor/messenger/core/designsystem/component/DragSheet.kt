/*
 * Follows a drag by snapping the sheet offset at once, with no animation.
 */
package app.elsalor.messenger.core.designsystem.component

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun dragSheet(
    offsetY: Animatable<Float, AnimationVector1D>,
    delta: Float,
    expandedOffsetPx: Float,
    dismissedOffsetPx: Float,
) {
    // Clamps to the anchors, and expanded must not exceed dismissed: 90 + 30 within 0..100 gives
    // 100.
    val target = (offsetY.value + delta).coerceIn(expandedOffsetPx, dismissedOffsetPx)
    offsetY.snapTo(target)
}
