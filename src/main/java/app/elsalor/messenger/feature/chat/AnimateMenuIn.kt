package app.elsalor.messenger.feature.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

private suspend fun animateMenuIn(anim: Animatable<Float, AnimationVector1D>) {
    // Springs to 1f with a slight overshoot, since damping is below 1.
    anim.animateTo(1f, spring(dampingRatio = 0.82f, stiffness = 700f))
}
