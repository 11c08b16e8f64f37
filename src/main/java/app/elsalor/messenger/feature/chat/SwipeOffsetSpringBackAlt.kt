package app.elsalor.messenger.feature.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

private class SwipeOffsetSpringBackAlt(
    private val swipeOffsetX: Animatable<Float, AnimationVector1D>,
) {
    suspend fun execute() {
        // Same spring as SwipeOffsetSpringBack; ratio 0.6 overshoots zero before it settles.
        swipeOffsetX.animateTo(
            targetValue = 0f,
            animationSpec = spring(dampingRatio = 0.6f, stiffness = 400f)
        )
    }
}
