package app.elsalor.messenger.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

/** Cancel the in-flight join preview job on dispose. */
internal class PreviewJoinJobDisposable(
    private val previewJoinJobDelegate: MutableState<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        // A null value means no preview job exists, so nothing is cancelled.
        previewJoinJobDelegate.value?.cancel()
    }
}
