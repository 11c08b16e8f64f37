package app.elsalor.messenger.core.designsystem.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import app.elsalor.messenger.core.designsystem.theme.ElsalorSpacing
import java.util.Locale

/**
 * Message input bar: attach and emoji buttons, the text field, and a send button while there is
 * text. With no text the round button records: hold for a voice message (or a round video in video
 * mode), slide up to lock, slide left to cancel; an idle swipe up switches voice and video mode.
 */
@Composable
fun ElsalorMessageComposer(
    value: String,
    onValueChange: (String) -> Unit,
    onSend: () -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "Сообщение",
    enabled: Boolean = true,
    onAttachClick: (() -> Unit)? = null,
    onEmojiClick: (() -> Unit)? = null,
    isVoiceRecording: Boolean = false,
    isRoundVideoRecording: Boolean = false,
    recordingDurationMs: Long = 0L,
    onStartVoiceRecording: (() -> Boolean)? = null,
    onFinishVoiceRecording: () -> Unit = {},
    onCancelVoiceRecording: () -> Unit = {},
    onStartRoundVideoRecording: (() -> Boolean)? = null,
    onFinishRoundVideoRecording: () -> Unit = {},
    onCancelRoundVideoRecording: () -> Unit = {},
    topContent: (@Composable () -> Unit)? = null,
) {
    val density = LocalDensity.current
    val lockThresholdPx = with(density) { 80.dp.toPx() }
    val cancelThresholdPx = with(density) { 120.dp.toPx() }
    val startVoice = rememberUpdatedState(onStartVoiceRecording)
    val startRound = rememberUpdatedState(onStartRoundVideoRecording)
    val finishVoice = rememberUpdatedState(onFinishVoiceRecording)
    val finishRound = rememberUpdatedState(onFinishRoundVideoRecording)
    val cancelVoice = rememberUpdatedState(onCancelVoiceRecording)
    val cancelRound = rememberUpdatedState(onCancelRoundVideoRecording)
    val voiceRecording = rememberUpdatedState(isVoiceRecording)
    val roundRecording = rememberUpdatedState(isRoundVideoRecording)
    val isRoundVideoButtonMode = remember { mutableStateOf(false) }
    val gestureIsRoundVideo = remember { mutableStateOf(false) }
    val isVideoMode = remember { mutableStateOf(false) }
    val gestureAccepted = remember { mutableStateOf(false) }
    val cancelOnRelease = remember { mutableStateOf(false) }
    val accumulatedDragX = remember { mutableFloatStateOf(0f) }
    val accumulatedDragY = remember { mutableFloatStateOf(0f) }
    val idleModeSwitchDragActive = remember { mutableStateOf(false) }
    val isRoundVideoLocked = remember { mutableStateOf(false) }
    val isLocked = remember { mutableStateOf(false) }
    val recording = isVoiceRecording || isRoundVideoRecording
    val locked = (isVoiceRecording && isLocked.value) || (isRoundVideoRecording && isRoundVideoLocked.value)

    Surface(modifier = modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.surface, tonalElevation = 2.dp) {
        Column {
            topContent?.invoke()
            Row(
                modifier = Modifier.padding(horizontal = ElsalorSpacing.xs, vertical = ElsalorSpacing.xxs),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (recording) {
                    if (locked) {
                        IconButton(
                            onClick = {
                                cancelActiveGestureRecording(cancelRound, cancelVoice, isVideoMode, isRoundVideoLocked, isRoundVideoButtonMode, isLocked, isRoundVideoRecording)
                            },
                            content = ComposableSingletonsTextField.deleteIconCancelRecording,
                        )
                    }
                    Box(Modifier.size(10.dp).background(MaterialTheme.colorScheme.error, CircleShape))
                    Spacer(Modifier.width(ElsalorSpacing.xs))
                    Text(formatRecordingDuration(recordingDurationMs), style = MaterialTheme.typography.bodyLarge)
                    Spacer(Modifier.weight(1f))
                    if (!locked) {
                        Text(
                            text = if (cancelOnRelease.value) "Отпустите для отмены" else "← Влево — отмена",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                } else {
                    onAttachClick?.let {
                        IconButton(onClick = it, enabled = enabled) { Icon(Icons.Default.AttachFile, contentDescription = "Прикрепить") }
                    }
                    TextField(
                        value = value,
                        onValueChange = onValueChange,
                        enabled = enabled,
                        modifier = Modifier.weight(1f),
                        placeholder = { Text(placeholder) },
                        maxLines = 6,
                        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                        shape = RoundedCornerShape(20.dp),
                        colors = TextFieldDefaults.colors(
                            focusedIndicatorColor = Color.Transparent,
                            unfocusedIndicatorColor = Color.Transparent,
                            disabledIndicatorColor = Color.Transparent,
                        ),
                        trailingIcon = onEmojiClick?.let { click ->
                            { IconButton(onClick = click, enabled = enabled) { Icon(Icons.Default.EmojiEmotions, contentDescription = "Эмодзи") } }
                        },
                    )
                }
                Spacer(Modifier.width(ElsalorSpacing.xxs))
                val showSend = value.isNotBlank() || locked || (onStartVoiceRecording == null && onStartRoundVideoRecording == null)
                if (showSend) {
                    IconButton(
                        onClick = {
                            if (locked) {
                                finishActiveGestureRecording(finishRound, finishVoice, isVideoMode, isRoundVideoLocked, isRoundVideoButtonMode, isLocked, isRoundVideoRecording)
                            } else {
                                onSend()
                            }
                        },
                        enabled = enabled && (locked || value.isNotBlank()),
                    ) { Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Отправить", tint = MaterialTheme.colorScheme.primary) }
                } else {
                    Box(
                        modifier = Modifier
                            .size(44.dp)
                            .background(MaterialTheme.colorScheme.primary, CircleShape)
                            .pointerInput(enabled) {
                                if (!enabled) return@pointerInput
                                awaitPointerEventScope {
                                    while (true) {
                                        awaitVoiceRecordingGesture(
                                            startRoundVideoRecordingState = startRound,
                                            startVoiceRecordingState = startVoice,
                                            lockThresholdPx = lockThresholdPx,
                                            cancelThresholdPx = cancelThresholdPx,
                                            onStartRoundVideoRecording = startRound.value,
                                            isVoiceRecordingState = voiceRecording,
                                            isRoundVideoRecordingState = roundRecording,
                                            isRoundVideoButtonMode = isRoundVideoButtonMode,
                                            gestureIsRoundVideo = gestureIsRoundVideo,
                                            isVideoMode = isVideoMode,
                                            gestureAccepted = gestureAccepted,
                                            cancelOnRelease = cancelOnRelease,
                                            accumulatedDragX = accumulatedDragX,
                                            accumulatedDragY = accumulatedDragY,
                                            idleModeSwitchDragActive = idleModeSwitchDragActive,
                                            cancelRoundVideoRecordingState = cancelRound,
                                            cancelVoiceRecordingState = cancelVoice,
                                            isRoundVideoLocked = isRoundVideoLocked,
                                            isLocked = isLocked,
                                            finishRoundVideoRecordingState = finishRound,
                                            finishVoiceRecordingState = finishVoice,
                                        )
                                    }
                                }
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            imageVector = if (isRoundVideoButtonMode.value) Icons.Default.Videocam else Icons.Default.Mic,
                            contentDescription = if (isRoundVideoButtonMode.value) "Видеосообщение" else "Голосовое сообщение",
                            tint = MaterialTheme.colorScheme.onPrimary,
                        )
                    }
                }
            }
        }
    }
}

private fun formatRecordingDuration(ms: Long): String {
    val totalSeconds = ms / 1000
    return String.format(Locale.US, "%d:%02d", totalSeconds / 60, totalSeconds % 60)
}
