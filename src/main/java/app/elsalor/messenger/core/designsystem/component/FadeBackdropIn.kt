/*
 * Raises the backdrop alpha to 0.36 over 220 ms and suspends until done; fadeBackdropOut reverses
 * it.
 */
package app.elsalor.messenger.core.designsystem.component

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun fadeBackdropIn(backdropAlpha: Animatable<Float, AnimationVector1D>) {
    backdropAlpha.animateTo(0.36f, tween(durationMillis = 220))
}
