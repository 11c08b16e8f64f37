package app.elsalor.messenger.feature.settings

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

/**
 * Returned from the resume side of a resume/pause effect so that pausing or leaving composition
 * has a callback to run.
 */
class AccountNotificationsPauseOrDispose(
    private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
    // No cleanup is needed on pause or dispose.
    override fun runPauseOrOnDisposeEffect() {}
}
