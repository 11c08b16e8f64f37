package app.elsalor.messenger.feature.calls

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

/** Reports a capture rejection when the current screen capture still uses this processor. */
private class ScreenCaptureRejectionCheck(
    private val session: LiveKitSession,
    private val processor: Ref.ObjectRef<ScreenCaptureProcessor>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Identity check: if a newer capture uses another processor, nothing is recorded for this
        // rejection.
        val detached = session.screenShare.currentResource()
            ?.takeIf { it.processor === processor.element }
        detached?.let {
            session.recordScreenQuality(it, error = AdaptationError.CaptureRejected)
        }
    }
}
