package app.elsalor.messenger.feature.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

private class SwipeOffsetSpringBack(
    private val swipeOffsetX: Animatable<Float, AnimationVector1D>,
) {
    suspend fun execute() {
        // Damping below 1 lets the offset overshoot zero slightly and bounce before settling.
        swipeOffsetX.animateTo(
            targetValue = 0f,
            animationSpec = spring(dampingRatio = 0.6f, stiffness = 400f)
        )
    }
}
