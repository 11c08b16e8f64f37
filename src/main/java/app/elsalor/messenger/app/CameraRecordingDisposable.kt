/*
 * Implements the cleanup step of a Compose disposable effect for camera recording. On disposal it
 * sets the shared disposed flag, closes any live recording and resets the recording state holders
 * to idle. It then unbinds every camera use case if the provider is ready.
 */
package app.elsalor.messenger.app

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.Recording
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import com.google.common.util.concurrent.ListenableFuture
import kotlin.jvm.internal.Ref

private class CameraRecordingDisposable(
    private val disposed: Ref.BooleanRef,
    private val activeRecording: MutableState<Recording?>,
    private val providerFuture: ListenableFuture<ProcessCameraProvider>,
    private val scope: DisposableEffectScope,
    private val isRecording: MutableState<Boolean>,
    private val recordingStartedAtMs: MutableState<Long?>,
    private val recordingDurationMs: MutableState<Long>,
) : DisposableEffectResult {
    override fun dispose() {
        // Set before the other steps, so any code holding the same ref sees the effect as
        // disposed.
        disposed.element = true
        activeRecording.value?.close()
        activeRecording.value = null
        isRecording.value = false
        recordingStartedAtMs.value = null
        recordingDurationMs.value = 0L
        // The provider is read only after the future has completed, so dispose never blocks on
        // get. runCatching swallows failures from get or unbindAll.
        if (providerFuture.isDone) {
            runCatching { providerFuture.get().unbindAll() }
        }
    }
}
