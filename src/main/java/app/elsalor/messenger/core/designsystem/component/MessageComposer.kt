/*
 * Lays out the chat input row and drives its record button through a press gesture that outlives
 * recompositions. Gesture flags live in remembered states. The newest callbacks and recording
 * flags are exposed through rememberUpdatedState, and all of them go to awaitVoiceRecordingGesture
 * inside pointerInput. The cancel button and the locked send button pass the same states to
 * cancelActiveGestureRecording and finishActiveGestureRecording. The caller decides whether a
 * recording runs and how long it has lasted; from that, the composer chooses which controls to
 * show and clears its locks when recording stops.
 */
package app.elsalor.messenger.core.designsystem.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import app.elsalor.messenger.core.designsystem.R
import app.elsalor.messenger.core.designsystem.theme.ElsalorSpacing

/**
 * The chat's input row: attach button, text field with emoji toggle, and a trailing button that
 * sends while there is text and otherwise records. On the record button a long press records voice
 * or round video (an upward drag before the press fires switches between them), dragging up locks
 * the recording and dragging left cancels it on release; see [awaitVoiceRecordingGesture]. While a
 * recording runs, the field gives way to its duration and a cancel button, and a locked recording is
 * sent with the trailing button. With no record callbacks the trailing button only sends.
 */
@Composable
fun ElsalorMessageComposer(
    value: String,
    onValueChange: (String) -> Unit,
    onSend: () -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = stringResource(R.string.ds_composer_placeholder),
    onAttach: (() -> Unit)? = null,
    onEmojiClick: (() -> Unit)? = null,
    onStartVoiceRecording: (() -> Boolean)? = null,
    onFinishVoiceRecording: () -> Unit = {},
    onCancelVoiceRecording: () -> Unit = {},
    onStartRoundVideoRecording: (() -> Boolean)? = null,
    onFinishRoundVideoRecording: () -> Unit = {},
    onCancelRoundVideoRecording: () -> Unit = {},
    isVoiceRecording: Boolean = false,
    isRoundVideoRecording: Boolean = false,
    recordingDurationMs: Long = 0L,
) {
    // Lock states are only read together with the matching recording flag, so a leftover true lock
    // shows nothing while no recording runs.
    val isLocked = remember { mutableStateOf(false) }
    val isRoundVideoLocked = remember { mutableStateOf(false) }
    // Chooses the record button's icon and description: Videocam when true, Mic otherwise. The
    // reset effect below leaves it alone, so the chosen mode carries over to the next press.
    val isRoundVideoButtonMode = remember { mutableStateOf(false) }
    val gestureIsRoundVideo = remember { mutableStateOf(false) }
    val isVideoMode = remember { mutableStateOf(false) }
    val gestureAccepted = remember { mutableStateOf(false) }
    // Besides being passed to the gesture, this state turns the duration text to the error colour
    // while releasing would cancel.
    val cancelOnRelease = remember { mutableStateOf(false) }
    val accumulatedDragX = remember { mutableFloatStateOf(0f) }
    val accumulatedDragY = remember { mutableFloatStateOf(0f) }
    val idleModeSwitchDragActive = remember { mutableStateOf(false) }
    // The gesture runs across recompositions, so it reads the newest callbacks and flags through
    // these states rather than the values captured when it started.
    val startVoiceRecordingState = rememberUpdatedState(onStartVoiceRecording)
    val startRoundVideoRecordingState = rememberUpdatedState(onStartRoundVideoRecording)
    val finishVoiceRecordingState = rememberUpdatedState(onFinishVoiceRecording)
    val cancelVoiceRecordingState = rememberUpdatedState(onCancelVoiceRecording)
    val finishRoundVideoRecordingState = rememberUpdatedState(onFinishRoundVideoRecording)
    val cancelRoundVideoRecordingState = rememberUpdatedState(onCancelRoundVideoRecording)
    val isVoiceRecordingState = rememberUpdatedState(isVoiceRecording)
    val isRoundVideoRecordingState = rememberUpdatedState(isRoundVideoRecording)
    val density = LocalDensity.current
    // Converted with the current density; at density 2.0 the lock threshold is 144px and the
    // cancel threshold 192px. Both are pointerInput keys, so a density change restarts the gesture
    // handler.
    val lockThresholdPx = with(density) { 72.dp.toPx() }
    val cancelThresholdPx = with(density) { 96.dp.toPx() }

    val isRecording = isVoiceRecording || isRoundVideoRecording
    // A recording that ends from outside (sent, cancelled, failed) leaves no lock behind.
    LaunchedEffect(isRecording) {
        if (!isRecording) {
            isLocked.value = false
            isRoundVideoLocked.value = false
            isVideoMode.value = false
        }
    }
    val recordingLocked = (isVoiceRecording && isLocked.value) || (isRoundVideoRecording && isRoundVideoLocked.value)
    val canRecord = onStartVoiceRecording != null || onStartRoundVideoRecording != null
    // && binds tighter than ||, so this reads (text and not recording) or no record callbacks.
    // With no record callbacks the send button always shows. With them, "hi" while idle shows
    // send, while a blank field or an unlocked recording shows the record button.
    val showSend = value.isNotBlank() && !isRecording || !canRecord

    Surface(modifier = modifier, color = MaterialTheme.colorScheme.surface) {
        Row(
            modifier = Modifier.padding(horizontal = ElsalorSpacing.xs, vertical = ElsalorSpacing.xxs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // While recording, the cancel button and duration replace the attach button and text
            // field. The text itself stays with the caller through value.
            if (isRecording) {
                // The kind of recording is read when the button is tapped, so the matching cancel
                // callback runs.
                IconButton(
                    onClick = {
                        cancelActiveGestureRecording(
                            cancelRoundVideoRecordingState = cancelRoundVideoRecordingState,
                            cancelVoiceRecordingState = cancelVoiceRecordingState,
                            isVideoMode = isVideoMode,
                            isRoundVideoLocked = isRoundVideoLocked,
                            isRoundVideoButtonMode = isRoundVideoButtonMode,
                            isLocked = isLocked,
                            isRoundVideo = isRoundVideoRecording,
                        )
                    },
                    content = if (isRoundVideoRecording) {
                        ComposableSingletonsTextField.cancelRoundVideoRecordingIcon
                    } else {
                        ComposableSingletonsTextField.cancelVoiceRecordingIcon
                    },
                )
                // Takes the text field's place through weight(1f).
                RecordingIndicator(
                    durationMs = recordingDurationMs,
                    cancelling = cancelOnRelease.value,
                    modifier = Modifier.weight(1f),
                )
            } else {
                if (onAttach != null) {
                    IconButton(onClick = onAttach) {
                        Icon(Icons.Filled.AttachFile, contentDescription = stringResource(R.string.ds_composer_attach))
                    }
                }
                ElsalorTextField(
                    value = value,
                    onValueChange = onValueChange,
                    modifier = Modifier.weight(1f),
                    placeholder = placeholder,
                    singleLine = false,
                    maxLines = 6,
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                    trailingIcon = onEmojiClick?.let { onEmoji ->
                        {
                            // The emoji toggle appears only when onEmojiClick is given; the
                            // composer just forwards the tap.
                            IconButton(onClick = onEmoji) {
                                Icon(
                                    Icons.Filled.EmojiEmotions,
                                    contentDescription = stringResource(R.string.ds_emoji_composer_title),
                                )
                            }
                        }
                    },
                )
            }
            Spacer(Modifier.width(ElsalorSpacing.xxs))
            // Order matters: a locked recording shows send even when there is text, and showSend
            // only wins when nothing is locked.
            when {
                recordingLocked -> ComposerActionButton(
                    icon = Icons.AutoMirrored.Filled.Send,
                    description = stringResource(R.string.ds_composer_send),
                    enabled = true,
                    modifier = Modifier.clickable {
                        // Sends a locked recording, using the recording kind read at tap time.
                        finishActiveGestureRecording(
                            finishRoundVideoRecordingState = finishRoundVideoRecordingState,
                            finishVoiceRecordingState = finishVoiceRecordingState,
                            isVideoMode = isVideoMode,
                            isRoundVideoLocked = isRoundVideoLocked,
                            isRoundVideoButtonMode = isRoundVideoButtonMode,
                            isLocked = isLocked,
                            isRoundVideo = isRoundVideoRecording,
                        )
                    },
                )
                // Stays grey and ignores taps while the text is blank, which can only happen here
                // when there are no record callbacks.
                showSend -> ComposerActionButton(
                    icon = Icons.AutoMirrored.Filled.Send,
                    description = stringResource(R.string.ds_composer_send),
                    enabled = value.isNotBlank(),
                    modifier = Modifier.clickable(enabled = value.isNotBlank(), onClick = onSend),
                )
                else -> ComposerActionButton(
                    icon = if (isRoundVideoButtonMode.value) Icons.Filled.Videocam else Icons.Filled.Mic,
                    description = stringResource(
                        if (isRoundVideoButtonMode.value) R.string.ds_composer_record_round_video else R.string.ds_composer_record_voice,
                    ),
                    enabled = true,
                    // Keyed only on whether round video can start, so a new lambda from the caller
                    // does not cut a press in progress.
                    modifier = Modifier.pointerInput(onStartRoundVideoRecording != null, lockThresholdPx, cancelThresholdPx) {
                        // Captured when the handler starts. The key tracks only whether it is
                        // null, so this may be an older lambda than the one in
                        // startRoundVideoRecordingState.
                        val canStartRoundVideo = onStartRoundVideoRecording
                        // awaitEachGesture runs the recording gesture once per press and, before
                        // listening again, waits until every pointer is up.
                        awaitEachGesture {
                            awaitVoiceRecordingGesture(
                                startRoundVideoRecordingState = startRoundVideoRecordingState,
                                startVoiceRecordingState = startVoiceRecordingState,
                                lockThresholdPx = lockThresholdPx,
                                cancelThresholdPx = cancelThresholdPx,
                                onStartRoundVideoRecording = canStartRoundVideo,
                                isVoiceRecordingState = isVoiceRecordingState,
                                isRoundVideoRecordingState = isRoundVideoRecordingState,
                                isRoundVideoButtonMode = isRoundVideoButtonMode,
                                gestureIsRoundVideo = gestureIsRoundVideo,
                                isVideoMode = isVideoMode,
                                gestureAccepted = gestureAccepted,
                                cancelOnRelease = cancelOnRelease,
                                accumulatedDragX = accumulatedDragX,
                                accumulatedDragY = accumulatedDragY,
                                idleModeSwitchDragActive = idleModeSwitchDragActive,
                                cancelRoundVideoRecordingState = cancelRoundVideoRecordingState,
                                cancelVoiceRecordingState = cancelVoiceRecordingState,
                                isRoundVideoLocked = isRoundVideoLocked,
                                isLocked = isLocked,
                                finishRoundVideoRecordingState = finishRoundVideoRecordingState,
                                finishVoiceRecordingState = finishVoiceRecordingState,
                            )
                        }
                    },
                )
            }
        }
    }
}

@Composable
private fun ComposerActionButton(
    icon: ImageVector,
    description: String,
    enabled: Boolean,
    modifier: Modifier,
) {
    val scheme = MaterialTheme.colorScheme
    // The caller's modifier is added after the clip and background, so its click or pointer input
    // covers only the 44dp circle. enabled changes the colours only; whether the button responds
    // depends on that modifier.
    Box(
        modifier = Modifier
            .size(44.dp)
            .clip(CircleShape)
            .background(if (enabled) scheme.primary else scheme.surfaceVariant)
            .then(modifier)
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        // The description lives on the Box's semantics, so the icon carries none.
        Icon(icon, contentDescription = null, tint = if (enabled) scheme.onPrimary else scheme.onSurfaceVariant)
    }
}

/** A red dot and the running duration; the text turns to the error colour while release would cancel. */
@Composable
private fun RecordingIndicator(durationMs: Long, cancelling: Boolean, modifier: Modifier) {
    // The field's padding goes on the row, inside whatever weight the caller passes.
    val scheme = MaterialTheme.colorScheme
    Row(modifier = modifier.padding(horizontal = ElsalorSpacing.xs), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(10.dp).background(scheme.error, CircleShape))
        Spacer(Modifier.width(ElsalorSpacing.xs))
        Text(
            text = formatRecordingDuration(durationMs),
            style = MaterialTheme.typography.bodyLarge,
            color = if (cancelling) scheme.error else scheme.onSurface,
        )
    }
}

/** m:ss of [durationMs], e.g. 65 000 ms → "1:05". */
private fun formatRecordingDuration(durationMs: Long): String {
    // Integer division floors and negatives clamp to zero. For example, 59 999 ms gives "0:59",
    // and 3 600 000 ms gives "60:00", since minutes never roll over into hours.
    val totalSeconds = (durationMs / 1000L).coerceAtLeast(0L)
    return "%d:%02d".format(totalSeconds / 60, totalSeconds % 60)
}
