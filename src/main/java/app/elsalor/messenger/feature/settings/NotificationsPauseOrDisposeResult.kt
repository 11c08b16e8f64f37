/*
 * Result a resume/pause lifecycle effect returns; its pause-or-dispose step, run on pause or
 * disposal, does nothing.
 */
package app.elsalor.messenger.feature.settings

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

class NotificationsPauseOrDisposeResult(
    private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
    }
}
