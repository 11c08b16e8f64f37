/*
 * Closes a sheet by starting the backdrop fade in its own coroutine, sliding the sheet to its
 * dismissed offset, and calling onDismiss only after the slide ends.
 */
package app.elsalor.messenger.core.designsystem.component

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun dismissSheet(
    scope: CoroutineScope,
    offsetY: Animatable<Float, AnimationVector1D>,
    dismissedOffsetPx: Float,
    onDismiss: () -> Unit,
    backdropAlpha: Animatable<Float, AnimationVector1D>,
) {
    // Launched and not awaited, so the 180 ms fade runs alongside the 200 ms slide.
    scope.launch { fadeBackdropOut(backdropAlpha) }
    offsetY.animateTo(dismissedOffsetPx, tween(durationMillis = 200, easing = FastOutLinearInEasing))
    onDismiss()
}
