package app.elsalor.messenger.feature.calls

import androidx.compose.foundation.LocalIndication
import androidx.compose.material3.LocalRippleConfiguration
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalHapticFeedback

// An interaction source that never emits, so components using it show no pressed state.
@Composable
fun rememberCallInteractionSource(): MutableInteractionSource =
    remember { CallInteractionSource() }

// Replaces indication, ripple and haptics for the content with the call-specific ones.
@Composable
fun CallInteractionScope(content: @Composable () -> Unit) {
    // A null ripple configuration turns off Material ripples, which would otherwise draw
    // regardless of LocalIndication.
    CompositionLocalProvider(
        LocalIndication provides CallIndication,
        LocalRippleConfiguration provides null,
        LocalHapticFeedback provides CallHaptics,
        content = content,
    )
}
