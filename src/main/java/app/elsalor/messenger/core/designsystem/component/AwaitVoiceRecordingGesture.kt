/*
 * Runs one press-and-hold gesture on a record button, started from a pointer-input coroutine. If
 * the finger stays down past the long-press timeout, it starts voice or round-video recording
 * according to isRoundVideoButtonMode. It then tracks the drag: up past lockThresholdPx locks the
 * recording, and left past cancelThresholdPx marks it to be cancelled on release. Before the
 * timeout, an upward drag beyond touch slop becomes an idle drag that flips the button mode.
 * Progress is shared with the caller through the mutable state parameters, and every exit except a
 * lost pointer calls resetVoiceGesture.
 */
package app.elsalor.messenger.core.designsystem.component

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import kotlin.math.abs

/**
 * The start, cancel and finish callbacks arrive as State and are read through .value at the moment
 * of use, so the latest lambdas are called. onStartRoundVideoRecording is only null-checked, to
 * decide whether an idle drag is allowed.
 */
internal suspend fun AwaitPointerEventScope.awaitVoiceRecordingGesture(
    startRoundVideoRecordingState: State<(() -> Boolean)?>,
    startVoiceRecordingState: State<(() -> Boolean)?>,
    lockThresholdPx: Float,
    cancelThresholdPx: Float,
    onStartRoundVideoRecording: (() -> Boolean)?,
    isVoiceRecordingState: State<Boolean>,
    isRoundVideoRecordingState: State<Boolean>,
    isRoundVideoButtonMode: MutableState<Boolean>,
    gestureIsRoundVideo: MutableState<Boolean>,
    isVideoMode: MutableState<Boolean>,
    gestureAccepted: MutableState<Boolean>,
    cancelOnRelease: MutableState<Boolean>,
    accumulatedDragX: MutableFloatState,
    accumulatedDragY: MutableFloatState,
    idleModeSwitchDragActive: MutableState<Boolean>,
    cancelRoundVideoRecordingState: State<() -> Unit>,
    cancelVoiceRecordingState: State<() -> Unit>,
    isRoundVideoLocked: MutableState<Boolean>,
    isLocked: MutableState<Boolean>,
    finishRoundVideoRecordingState: State<() -> Unit>,
    finishVoiceRecordingState: State<() -> Unit>,
) {
    // With requireUnconsumed = false the gesture begins even if another modifier already consumed
    // the down event.
    val down = awaitFirstDown(requireUnconsumed = false)
    val longPressTimeoutMillis = viewConfiguration.longPressTimeoutMillis
    val touchSlop = viewConfiguration.touchSlop
    // This is only the starting mode; it is read again when the long press fires.
    var isRoundVideo = isRoundVideoButtonMode.value
    var recordingStarted = false
    var idleDragIntentLocked = false
    var totalDragX = 0f
    var totalDragY = 0f
    // The remaining long-press time is measured from event timestamps, not a clock, so the wait
    // shrinks as events arrive.
    var lastUptimeMillis = down.uptimeMillis

    while (true) {
        // Before recording starts or an idle drag is tracked, events are only awaited until the long press fires
        val nextEvent = if (recordingStarted || idleDragIntentLocked) {
            awaitPointerEvent()
        } else {
            // Example: timeout 400 ms and the last event 150 ms after the down gives a 250 ms
            // wait; coercion keeps an out-of-order timestamp from lengthening it.
            val elapsedSinceDown = (lastUptimeMillis - down.uptimeMillis)
                .coerceAtLeast(0L)
            val remainingTimeout = longPressTimeoutMillis - elapsedSinceDown
            if (remainingTimeout <= 0L) {
                null
            } else {
                withTimeoutOrNull(remainingTimeout) { awaitPointerEvent() }
            }
        }
        // A null event means the long press fired; a missing or false start callback leaves
        // recordingStarted false and ends the gesture.
        if (nextEvent == null) {
            isRoundVideo = isRoundVideoButtonMode.value
            gestureIsRoundVideo.value = isRoundVideo
            val started = if (isRoundVideo) {
                startRoundVideoRecordingState.value?.invoke() == true
            } else {
                startVoiceRecordingState.value?.invoke() == true
            }
            recordingStarted = started
            if (started && isRoundVideo) {
                isVideoMode.value = true
            }
            gestureAccepted.value = recordingStarted
            if (!recordingStarted) {
                resetVoiceGesture(
                    gestureAccepted = gestureAccepted,
                    gestureIsRoundVideo = gestureIsRoundVideo,
                    cancelOnRelease = cancelOnRelease,
                    accumulatedDragX = accumulatedDragX,
                    accumulatedDragY = accumulatedDragY,
                    idleModeSwitchDragActive = idleModeSwitchDragActive,
                )
                return
            }
            // With recordingStarted true the loop now awaits events without any timeout.
            continue
        }
        // If the tracked pointer is absent from the event, the function returns without resetting
        // shared state.
        val activePointer = nextEvent.changes.firstOrNull {
            it.id == down.id
        } ?: return
        lastUptimeMillis = activePointer.uptimeMillis
        // Release leaves the loop for the finish-or-cancel step below.
        if (!activePointer.pressed) {
            break
        }
        val drag = activePointer.positionChange()
        val x = drag.x
        val y = drag.y
        totalDragX += x
        totalDragY += y
        if (recordingStarted) {
            // Accumulations are clamped at zero, so moving right or down only undoes earlier left
            // or up motion. Example: X at -30 plus a +50 move becomes 0, not +20.
            val nextAccumulatedX = (accumulatedDragX.floatValue + x).coerceAtMost(0f)
            accumulatedDragX.floatValue = nextAccumulatedX
            val nextAccumulatedY = (accumulatedDragY.floatValue + y).coerceAtMost(0f)
            accumulatedDragY.floatValue = nextAccumulatedY
            // Locking returns while the finger is still down and calls neither finish nor cancel,
            // so the recording keeps running hands-free.
            if (accumulatedDragY.floatValue <= -lockThresholdPx) {
                if (isRoundVideo) {
                    isRoundVideoLocked.value = true
                } else {
                    isLocked.value = true
                }
                gestureAccepted.value = false
                activePointer.consume()
                resetVoiceGesture(
                    gestureAccepted = gestureAccepted,
                    gestureIsRoundVideo = gestureIsRoundVideo,
                    cancelOnRelease = cancelOnRelease,
                    accumulatedDragX = accumulatedDragX,
                    accumulatedDragY = accumulatedDragY,
                    idleModeSwitchDragActive = idleModeSwitchDragActive,
                )
                return
            }
            // This is recomputed on every move, so dragging back undoes a cancel. With a threshold
            // of 100, X at -120 sets it and a later +40 move (to -80) clears it.
            val shouldCancel = accumulatedDragX.floatValue <= -cancelThresholdPx
            cancelOnRelease.value = shouldCancel
            activePointer.consume()
        } else {
            // Only vertical travel counts toward touch slop.
            val movedEnough = abs(totalDragY) >= touchSlop
            val upDominant = totalDragY < 0f && abs(totalDragY) >= abs(totalDragX)
            // Below slop the move is ignored, and the long-press timeout keeps counting.
            if (!idleDragIntentLocked && !movedEnough) {
                continue
            }
            // A first qualifying move that is not mostly upward, or a null round-video callback,
            // aborts the gesture without recording.
            if ((!idleDragIntentLocked && !upDominant) || onStartRoundVideoRecording == null) {
                resetVoiceGesture(
                    gestureAccepted = gestureAccepted,
                    gestureIsRoundVideo = gestureIsRoundVideo,
                    cancelOnRelease = cancelOnRelease,
                    accumulatedDragX = accumulatedDragX,
                    accumulatedDragY = accumulatedDragY,
                    idleModeSwitchDragActive = idleModeSwitchDragActive,
                )
                return
            }
            // An idle drag is refused while either kind of recording is already active.
            if (isVoiceRecordingState.value || isRoundVideoRecordingState.value) {
                resetVoiceGesture(
                    gestureAccepted = gestureAccepted,
                    gestureIsRoundVideo = gestureIsRoundVideo,
                    cancelOnRelease = cancelOnRelease,
                    accumulatedDragX = accumulatedDragX,
                    accumulatedDragY = accumulatedDragY,
                    idleModeSwitchDragActive = idleModeSwitchDragActive,
                )
                return
            }
            // Once set, the loop awaits without a timeout, so the long press can no longer start
            // recording during this drag.
            idleDragIntentLocked = true
            idleModeSwitchDragActive.value = true
            accumulatedDragX.floatValue = 0f
            // Only upward travel is exposed to the caller, and X is zeroed because sideways motion
            // has no meaning here.
            accumulatedDragY.floatValue = totalDragY.coerceAtMost(0f)
            cancelOnRelease.value = false
            activePointer.consume()
            // Dragging up past the lock threshold while idle toggles between voice and round video mode
            if (totalDragY <= -lockThresholdPx) {
                // The gesture ends right after the flip, so one drag toggles the mode exactly
                // once.
                isRoundVideoButtonMode.value = !isRoundVideoButtonMode.value
                resetVoiceGesture(
                    gestureAccepted = gestureAccepted,
                    gestureIsRoundVideo = gestureIsRoundVideo,
                    cancelOnRelease = cancelOnRelease,
                    accumulatedDragX = accumulatedDragX,
                    accumulatedDragY = accumulatedDragY,
                    idleModeSwitchDragActive = idleModeSwitchDragActive,
                )
                return
            }
        }
    }
    // Release decides the outcome using the last cancelOnRelease value; a gesture that never
    // started recording skips this step.
    if (recordingStarted) {
        val shouldCancel = cancelOnRelease.value
        if (shouldCancel) {
            cancelActiveGestureRecording(
                cancelRoundVideoRecordingState = cancelRoundVideoRecordingState,
                cancelVoiceRecordingState = cancelVoiceRecordingState,
                isVideoMode = isVideoMode,
                isRoundVideoLocked = isRoundVideoLocked,
                isRoundVideoButtonMode = isRoundVideoButtonMode,
                isLocked = isLocked,
                isRoundVideo = isRoundVideo,
            )
        } else {
            finishActiveGestureRecording(
                finishRoundVideoRecordingState = finishRoundVideoRecordingState,
                finishVoiceRecordingState = finishVoiceRecordingState,
                isVideoMode = isVideoMode,
                isRoundVideoLocked = isRoundVideoLocked,
                isRoundVideoButtonMode = isRoundVideoButtonMode,
                isLocked = isLocked,
                isRoundVideo = isRoundVideo,
            )
        }
    }
    // Shared gesture state is reset after release whether or not recording ran.
    resetVoiceGesture(
        gestureAccepted = gestureAccepted,
        gestureIsRoundVideo = gestureIsRoundVideo,
        cancelOnRelease = cancelOnRelease,
        accumulatedDragX = accumulatedDragX,
        accumulatedDragY = accumulatedDragY,
        idleModeSwitchDragActive = idleModeSwitchDragActive,
    )
}
