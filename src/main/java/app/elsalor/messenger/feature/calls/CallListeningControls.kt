/*
 * Compose UI for per-call listening settings. CallListeningControls shows a tonal button that
 * opens CallSheet with a scrollable CallListeningSettingsContent. That content renders one
 * AudioLevelControl for each remote participant's audio source, plus one for outgoing screen audio
 * while screen sharing. Every control reports a complete new CallAudioLevel through onRemoteChange
 * or onOutgoingChange and never changes state itself, so the caller must pass the updated
 * CallListeningState back in before sliders or labels move.
 */
package app.elsalor.messenger.feature.calls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.elsalor.messenger.core.common.model.CallMediaSource
import kotlin.math.roundToInt

@Composable
internal fun CallListeningControls(
    state: CallListeningState,
    participants: List<ListeningParticipant>,
    group: Boolean,
    deafened: Boolean,
    screenSharing: Boolean,
    onRemoteChange: (RemoteAudioKey, CallAudioLevel) -> Unit,
    onOutgoingChange: (CallAudioLevel) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Saved with rememberSaveable, so an open sheet stays open across activity recreation; it
    // starts closed.
    var visible by rememberSaveable { mutableStateOf(false) }
    FilledTonalButton(
        onClick = { visible = true },
        modifier = modifier,
        colors = ButtonDefaults.filledTonalButtonColors(containerColor = MaterialTheme.colorScheme.surfaceContainerHigh, contentColor = MaterialTheme.colorScheme.onSurface),
        interactionSource = rememberCallInteractionSource(),
    ) {
        Icon(Icons.Rounded.GraphicEq, stringResource(R.string.call_listening_settings))
    }
    // The sheet is composed only while the flag is set, and dismissing it clears the flag.
    if (visible) {
        CallSheet(
            onDismiss = { visible = false },
        ) {
            // Vertical scrolling lets many participants, each with up to two sliders, fit inside
            // the sheet.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                CallListeningSettingsContent(
                    state = state,
                    participants = participants,
                    group = group,
                    deafened = deafened,
                    screenSharing = screenSharing,
                    onRemoteChange = onRemoteChange,
                    onOutgoingChange = onOutgoingChange,
                )
            }
        }
    }
}

@Composable
internal fun CallListeningSettingsContent(
    state: CallListeningState,
    participants: List<ListeningParticipant>,
    group: Boolean,
    deafened: Boolean,
    screenSharing: Boolean,
    onRemoteChange: (RemoteAudioKey, CallAudioLevel) -> Unit,
    onOutgoingChange: (CallAudioLevel) -> Unit,
) {
    // Keyed by identity so each participant's remembered slider and button state follows that
    // participant when the list reorders or shrinks.
    participants.forEach { participant ->
        key(participant.identity) {
            Text(participant.name, style = MaterialTheme.typography.titleMedium)
            // Microphone is always listed and comes first, while ScreenAudio appears only if the
            // participant offers it. For example, a participant with empty availableSources gets
            // one voice row.
            listOf(CallMediaSource.Microphone, CallMediaSource.ScreenAudio).filter { source ->
                source == CallMediaSource.Microphone || source in participant.availableSources
            }.forEach { source ->
                val audioKey = RemoteAudioKey(participant.identity, source)
                // The level is read by the pair of identity and source, and the same key is passed
                // back so the caller knows which stream changed.
                AudioLevelControl(
                    title = stringResource(
                        if (source == CallMediaSource.Microphone) R.string.call_listening_voice else R.string.call_listening_screen,
                    ),
                    level = state.level(audioKey),
                    onChange = { onRemoteChange(audioKey, it) },
                )
            }
            HorizontalDivider()
        }
    }
    if (screenSharing) {
        // Only the Starting and Capturing states enable the outgoing control. Any other capture
        // state greys it out and shows the unavailable note below.
        val capturing =
            state.screenCapture == ScreenAudioCaptureState.Starting || state.screenCapture == ScreenAudioCaptureState.Capturing
        // localPlayback = false switches the mute button to transmit wording, since this level
        // controls what is sent rather than what is heard.
        AudioLevelControl(
            title = stringResource(R.string.call_listening_outgoing_screen),
            level = state.outgoingScreen,
            onChange = onOutgoingChange,
            enabled = capturing,
            localPlayback = false,
        )
        if (!capturing) {
            Text(stringResource(R.string.call_screen_audio_unavailable), style = MaterialTheme.typography.bodySmall)
        }
    }
    Spacer(Modifier.height(12.dp))
}

@Composable
fun AudioLevelControl(
    title: String,
    level: CallAudioLevel,
    onChange: (CallAudioLevel) -> Unit,
    enabled: Boolean = true,
    localPlayback: Boolean = true,
) {
    Column {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // The weight pushes the mute button to the end of the row. The label shows the stored
            // percent even while the level is muted.
            Text("$title · ${level.percent}%", Modifier.weight(1f))
            // Toggling mute keeps percent unchanged, so unmuting returns to the previous volume.
            TextButton(
                onClick = { onChange(level.copy(muted = !level.muted)) },
                enabled = enabled,
                interactionSource = rememberCallInteractionSource(),
            ) {
                Text(
                    stringResource(
                        if (localPlayback) {
                            // For local playback, the label names the action that the next click
                            // will take.
                            if (level.muted) R.string.call_listening_unmute else R.string.call_listening_mute
                        } else if (level.muted) {
                            // For outgoing audio, muted means not transmitting, so the button
                            // offers to transmit; otherwise it offers to stop.
                            R.string.call_listening_transmit
                        } else {
                            R.string.call_listening_stop_transmit
                        },
                    ),
                )
            }
        }
        // The slider stays usable while the level is muted, because percent and muted are kept
        // separately.
        Slider(
            value = level.percent.toFloat(),
            onValueChange = { onChange(level.copy(percent = it.roundToInt().coerceIn(0, 100))) },
            modifier = Modifier.semantics { contentDescription = title },
            enabled = enabled,
            valueRange = 0f..100f,
            interactionSource = rememberCallInteractionSource(),
        )
    }
}
