package app.elsalor.messenger.core.designsystem.component

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/** Clears the per-press state of the record button's gesture, ready for the next press. */
internal fun resetVoiceGesture(
    gestureAccepted: MutableState<Boolean>,
    gestureIsRoundVideo: MutableState<Boolean>,
    cancelOnRelease: MutableState<Boolean>,
    accumulatedDragX: MutableFloatState,
    accumulatedDragY: MutableFloatState,
    idleModeSwitchDragActive: MutableState<Boolean>,
) {
    gestureAccepted.value = false
    gestureIsRoundVideo.value = false
    cancelOnRelease.value = false
    accumulatedDragX.floatValue = 0f
    accumulatedDragY.floatValue = 0f
    idleModeSwitchDragActive.value = false
}

/** Discards the recording the gesture started (round video or voice) and leaves the locked modes. */
internal fun cancelActiveGestureRecording(
    cancelRoundVideoRecordingState: State<() -> Unit>,
    cancelVoiceRecordingState: State<() -> Unit>,
    isVideoMode: MutableState<Boolean>,
    isRoundVideoLocked: MutableState<Boolean>,
    isRoundVideoButtonMode: MutableState<Boolean>,
    isLocked: MutableState<Boolean>,
    isRoundVideo: Boolean,
) {
    if (isRoundVideo) cancelRoundVideoRecordingState.value() else cancelVoiceRecordingState.value()
    endGestureRecording(isVideoMode, isRoundVideoLocked, isRoundVideoButtonMode, isLocked, isRoundVideo)
}

/** Sends the recording the gesture started (round video or voice) and leaves the locked modes. */
internal fun finishActiveGestureRecording(
    finishRoundVideoRecordingState: State<() -> Unit>,
    finishVoiceRecordingState: State<() -> Unit>,
    isVideoMode: MutableState<Boolean>,
    isRoundVideoLocked: MutableState<Boolean>,
    isRoundVideoButtonMode: MutableState<Boolean>,
    isLocked: MutableState<Boolean>,
    isRoundVideo: Boolean,
) {
    if (isRoundVideo) finishRoundVideoRecordingState.value() else finishVoiceRecordingState.value()
    endGestureRecording(isVideoMode, isRoundVideoLocked, isRoundVideoButtonMode, isLocked, isRoundVideo)
}

private fun endGestureRecording(
    isVideoMode: MutableState<Boolean>,
    isRoundVideoLocked: MutableState<Boolean>,
    isRoundVideoButtonMode: MutableState<Boolean>,
    isLocked: MutableState<Boolean>,
    isRoundVideo: Boolean,
) {
    isVideoMode.value = false
    isRoundVideoLocked.value = false
    isLocked.value = false
    // The button keeps the mode the recording was made in.
    isRoundVideoButtonMode.value = isRoundVideo
}
