/*
 * Brings the backdrop alpha to zero over 180 ms and suspends until done; dismissSheet launches it
 * beside the slide.
 */
package app.elsalor.messenger.core.designsystem.component

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun fadeBackdropOut(backdropAlpha: Animatable<Float, AnimationVector1D>) {
    backdropAlpha.animateTo(0f, tween(durationMillis = 180))
}
