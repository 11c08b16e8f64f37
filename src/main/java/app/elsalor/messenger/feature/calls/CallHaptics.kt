/*
 * Provides a HapticFeedback that ignores every request, so callers using it get no vibration.
 */
package app.elsalor.messenger.feature.calls

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

internal object CallHaptics : HapticFeedback {
    override fun performHapticFeedback(hapticFeedbackType: HapticFeedbackType) = Unit
}
