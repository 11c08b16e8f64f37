package app.elsalor.messenger.feature.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

private class SwipeOffsetSnapTo(
    private val swipeOffsetX: Animatable<Float, AnimationVector1D>,
    private val newValue: Float,
) {
    suspend fun execute() {
        // Jumps instantly, cancelling any animation already running on this Animatable.
        swipeOffsetX.snapTo(newValue)
    }
}
