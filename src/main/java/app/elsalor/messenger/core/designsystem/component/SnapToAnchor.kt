/*
 * Animates the sheet offset to an anchor with a critically damped spring, so it settles without
 * overshoot.
 */
package app.elsalor.messenger.core.designsystem.component

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

internal suspend fun snapToAnchor(
    offsetY: Animatable<Float, AnimationVector1D>,
    target: Float,
) {
    offsetY.animateTo(target, spring(dampingRatio = 1f, stiffness = 400f))
}
