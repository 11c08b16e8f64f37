/*
 * Handles one press on the camera shutter. It waits for a finger down, ignores the press when
 * disabled and stops video while recording. Otherwise it tells a tap from a long hold.
 */
package app.elsalor.messenger.app

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.cameraShutterGesture(
    enabled: Boolean,
    isRecording: Boolean,
    onStopVideo: () -> Unit,
    onTakePhoto: () -> Unit,
    onStartVideo: () -> Unit,
) {
    // requireUnconsumed = false lets the shutter react even when another handler already consumed
    // the down event.
    awaitFirstDown(requireUnconsumed = false)
    if (!enabled) {
        waitForUpOrCancellation()
        return
    }
    if (isRecording) {
        onStopVideo()
        waitForUpOrCancellation()
        return
    }

    // Releasing before the long-press timeout takes a photo; holding past it starts video.
    var canceled = false
    // quickRelease holds the up change if the finger lifts in time, or null on timeout. A
    // cancellation also yields null, so the canceled flag tells the two apart.
    val quickRelease = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
        waitForUpOrCancellation() ?: run {
            canceled = true
            null
        }
    }
    if (canceled) return
    if (quickRelease != null) {
        onTakePhoto()
    } else {
        onStartVideo()
        // Returns only after the finger lifts or the pointer is canceled.
        waitForUpOrCancellation()
    }
}
