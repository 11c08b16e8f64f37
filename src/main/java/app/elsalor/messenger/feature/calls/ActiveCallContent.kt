/*
 * Lays out the in-call screen around CallVideoGallery. The header, control bar, compact view and
 * sheets are built here from the caller's state and callbacks and passed to the gallery as slots.
 * A one-second loop keyed on startedAtMs feeds the running time in the header.
 * listeningParticipants turns the remote media state into the entries the listening controls can
 * adjust. Which sheet is open is kept in saveable flags owned by this composable, and the
 * participant list can close itself and open the device sheet. In compact mode the sheets and
 * diagnostics panel are not composed, and the gallery shows compactContent built from the same
 * controls slot.
 */
package app.elsalor.messenger.feature.calls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.elsalor.messenger.core.common.model.CallMediaSource
import app.elsalor.messenger.core.common.model.GroupCallParticipant
import io.livekit.android.room.track.Track
import kotlinx.coroutines.delay

/**
 * The in-call screen shared by 1:1 and group calls: the video gallery with a header (name and
 * running time, overflow menu), the control bar with audio devices and listening settings, and
 * the participant and diagnostics sheets. A group call names its group in [subtitle]; a 1:1 call
 * passes [remoteName] instead. In [compact] mode only the title, a return button and the
 * controls are shown.
 */
@Suppress("LongParameterList")
@Composable
fun ActiveCallContent(
    participants: List<GroupCallParticipant>,
    videoTiles: List<GroupVideoTile>,
    isMuted: Boolean,
    isSelfDeafened: Boolean,
    isLocalVideoEnabled: Boolean,
    localUserId: String,
    mediaState: CallMediaState<Track>,
    renderer: CallVideoRenderer?,
    onHangUp: () -> Unit,
    onToggleMute: () -> Unit,
    onToggleSelfDeafen: () -> Unit,
    onToggleNoiseSuppression: () -> Unit,
    isNoiseSuppressed: Boolean,
    onToggleLocalVideo: () -> Unit,
    onSwitchCamera: () -> Unit,
    onToggleScreenShare: () -> Unit,
    screenSharePhase: ScreenSharePhase,
    listeningState: CallListeningState,
    onRemoteAudioChange: (RemoteAudioKey, CallAudioLevel) -> Unit,
    pausedScreenShares: Map<ScreenShareKey, PausedScreenShare>,
    onScreenShareViewing: (String, String, Boolean) -> Unit,
    diagnostics: CallDiagnosticsState,
    onOutgoingAudioChange: (CallAudioLevel) -> Unit,
    startedAtMs: Long,
    presentation: CallPresentationState,
    availableAudioRoutes: List<CallAudioRoute>,
    selectedAudioRouteId: String?,
    onSelectAudioRoute: (String) -> Unit,
    onMinimize: () -> Unit,
    compact: Boolean,
    onRestore: () -> Unit,
    modifier: Modifier = Modifier,
    remoteName: String? = null,
    subtitle: String? = null,
    showFullscreenControl: Boolean = false,
    inviteActions: (@Composable (onAdd: () -> Unit) -> Unit)? = null,
) {
    // A non-null subtitle alone marks a group call. A 1:1 call whose remoteName is null gets an
    // empty title.
    val group = subtitle != null
    val title = subtitle ?: remoteName.orEmpty()
    // Every ScreenSharePhase other than Idle counts as sharing for the controls, the menu and the
    // gallery.
    val sharing = screenSharePhase != ScreenSharePhase.Idle
    // Plain remember, so a fresh composition starts at 0. The first pass of tickElapsed sets the
    // real value before its first delay.
    val elapsed = remember { mutableIntStateOf(0) }
    // Keyed on startedAtMs: a new start time cancels the running loop and starts another from the
    // new value. Leaving composition cancels it too.
    LaunchedEffect(startedAtMs) { tickElapsed(startedAtMs, elapsed) }
    // rememberSaveable keeps an open sheet open across configuration changes and saved-state
    // restoration.
    var showParticipants by rememberSaveable { mutableStateOf(false) }
    var showDiagnostics by rememberSaveable { mutableStateOf(false) }
    var showDevices by rememberSaveable { mutableStateOf(false) }
    val canSwitchCamera = rememberCanSwitchCallCamera()
    // Recomputed only when mediaState or participants compares unequal to the previous value.
    // Otherwise the cached list is reused across recompositions.
    val listeningParticipants = remember(mediaState, participants) {
        listeningParticipants(mediaState, participants)
    }

    // One slot serves both the full layout and compactContent, so both show the same buttons bound
    // to the same callbacks.
    val controls: @Composable () -> Unit = {
        Column(
            Modifier.fillMaxWidth().navigationBarsPadding(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Receives compact, so one bar serves both layouts. muted, deafened and camera come
            // straight from the caller's flags.
            CallControls(
                muted = isMuted,
                deafened = isSelfDeafened,
                camera = isLocalVideoEnabled,
                sharing = sharing,
                noiseSuppressed = isNoiseSuppressed,
                group = group,
                onMute = onToggleMute,
                onDeafen = onToggleSelfDeafen,
                onCamera = onToggleLocalVideo,
                onScreen = onToggleScreenShare,
                onNoise = onToggleNoiseSuppression,
                onEnd = onHangUp,
                compact = compact,
            )
            // The audio device menu and the listening controls sit side by side under the main
            // buttons, 8dp apart.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Gets isLocalVideoEnabled on its own as cameraEnabled. The device sheet further
                // down also requires canSwitchCamera.
                CallDeviceMenu(
                    routes = availableAudioRoutes,
                    selectedId = selectedAudioRouteId,
                    onSelect = onSelectAudioRoute,
                    cameraEnabled = isLocalVideoEnabled,
                    onSwitchCamera = onSwitchCamera,
                )
                // Receives the cached listeningParticipants list, so the remote media state is not
                // mapped again on every recomposition.
                CallListeningControls(
                    state = listeningState,
                    participants = listeningParticipants,
                    group = group,
                    deafened = isSelfDeafened,
                    screenSharing = sharing,
                    onRemoteChange = onRemoteAudioChange,
                    onOutgoingChange = onOutgoingAudioChange,
                )
            }
        }
    }

    // The gallery owns the layout, and this call only supplies tiles, slots and callbacks. Compact
    // mode fills only the width and skips the status-bar inset. The menu offers fullscreen only
    // when showFullscreenControl is set and presentation.view has a fullscreenKey. The gallery
    // gets onSwitchCamera only while the camera is on and switching is possible; otherwise it gets
    // null.
    CallVideoGallery(
        tiles = videoTiles,
        renderer = renderer,
        listeningState = listeningState,
        group = group,
        deafened = isSelfDeafened,
        localMuted = isMuted,
        localVideoEnabled = isLocalVideoEnabled,
        screenSharing = sharing,
        onToggleMute = onToggleMute,
        onToggleCamera = onToggleLocalVideo,
        onStopScreenShare = onToggleScreenShare,
        onRemoteAudioChange = onRemoteAudioChange,
        modifier = if (compact) modifier.fillMaxWidth() else modifier.fillMaxSize().statusBarsPadding(),
        pausedScreenShares = pausedScreenShares,
        onScreenShareViewing = onScreenShareViewing,
        header = {
            GroupCallHeader(
                title = title,
                subtitle = formatDuration(elapsed.intValue.toLong()),
                menu = {
                    GroupCallMoreMenu(
                        onMinimize = onMinimize,
                        onParticipants = { showParticipants = true },
                        onDiagnostics = { showDiagnostics = true },
                        fullscreen = showFullscreenControl && presentation.view.fullscreenKey != null,
                        camera = isLocalVideoEnabled,
                        canSwitchCamera = canSwitchCamera,
                        sharing = sharing,
                        onCamera = onToggleLocalVideo,
                        onSwitchCamera = onSwitchCamera,
                        onScreen = onToggleScreenShare,
                        onLeave = onHangUp,
                        group = group,
                        inviteActions = inviteActions,
                        audioActions = { dismiss ->
                            CallAudioMenuItems(
                                routes = availableAudioRoutes,
                                selectedId = selectedAudioRouteId,
                                noiseSuppressed = isNoiseSuppressed,
                                onSelect = onSelectAudioRoute,
                                onNoise = onToggleNoiseSuppression,
                                closeMenu = dismiss,
                            )
                        },
                    )
                },
            )
        },
        controls = controls,
        presentation = presentation,
        compact = compact,
        compactContent = {
            CompactCallContent(title = title, onRestore = onRestore, controls = controls)
        },
        onToggleSelfDeafen = onToggleSelfDeafen,
        onLeave = onHangUp,
        onSwitchCamera = if (isLocalVideoEnabled && canSwitchCamera) onSwitchCamera else null,
        fullscreenActions = {
            if (isLocalVideoEnabled && canSwitchCamera) {
                // Uses the same condition that decides whether the gallery receives
                // onSwitchCamera. With the camera off, or on a device that cannot switch,
                // fullscreenActions draws nothing.
                TextButton(
                    onClick = onSwitchCamera,
                    content = ActiveCallContentLambdas.flipCameraButtonText,
                    interactionSource = rememberCallInteractionSource(),
                )
            }
        },
    )

    // In compact mode the sheet is not composed, but showParticipants keeps its value. The sheet
    // reappears when the screen leaves compact mode.
    if (showParticipants && !compact) {
        // Dismissing by gesture clears the same flag as the close button.
        CallSheet(onDismiss = { showParticipants = false }) {
            Row(
                Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) takes the free width, which pushes the close button to the end of the
                // row.
                Text(
                    stringResource(R.string.group_call_participants),
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.weight(1f),
                )
                IconButton(
                    onClick = { showParticipants = false },
                    content = ActiveCallContentLambdas.closeIcon,
                    interactionSource = rememberCallInteractionSource(),
                )
            }
            // Items are keyed by userId, so each userId must be unique in participants: LazyColumn
            // rejects duplicate keys.
            LazyColumn(Modifier.fillMaxWidth()) {
                items(
                    count = participants.size,
                    key = { index -> participants[index].userId },
                ) { index ->
                    // The own row opens the sound and device settings.
                    ParticipantListItem(participants, index, localUserId) {
                        // Closes the participant sheet before raising the device sheet, so the two
                        // are never open together.
                        showParticipants = false
                        showDevices = true
                    }
                }
            }
        }
    }
    // Like the participant sheet, this one is skipped in compact mode while showDevices keeps its
    // value.
    if (showDevices && !compact) {
        CallSheet(onDismiss = { showDevices = false }) {
            // cameraEnabled here requires both a running camera and a device that can switch.
            CallDeviceSheet(
                routes = availableAudioRoutes,
                selectedId = selectedAudioRouteId,
                onSelect = onSelectAudioRoute,
                cameraEnabled = isLocalVideoEnabled && canSwitchCamera,
                onSwitchCamera = onSwitchCamera,
                onDismiss = { showDevices = false },
            )
        }
    }
    // Unlike the sheets, the panel stays composed whenever the screen is not compact. Whether it
    // shows is passed in through visible.
    if (!compact) {
        CallDiagnosticsPanel(
            state = diagnostics,
            visible = showDiagnostics,
            onDismiss = { showDiagnostics = false },
        )
    }
}

/**
 * Remote participants whose voice or screen audio can be adjusted, named after the call's
 * participant list (falling back to the LiveKit identity).
 */
internal fun listeningParticipants(
    mediaState: CallMediaState<Track>,
    participants: List<GroupCallParticipant>,
): List<ListeningParticipant> =
    mediaState.remote.values.map { remote ->
        val known = participants.firstOrNull { it.userId == remote.identity }
        // An empty displayName falls back to username, and a remote with no matching userId falls
        // back to its identity. If several participants share a userId, the first one wins. Only
        // Microphone and ScreenAudio sources are kept. A remote publishing camera, microphone and
        // screen audio gets {Microphone, ScreenAudio}. One with only a camera gets an empty set
        // but stays in the list.
        ListeningParticipant(
            identity = remote.identity,
            name = known?.displayName?.ifEmpty { known.username } ?: remote.identity,
            availableSources = remote.publications.values
                .map { it.state.source }
                .filter { it == CallMediaSource.Microphone || it == CallMediaSource.ScreenAudio }
                .toSet(),
        )
    }

/**
 * Each tick recomputes from the wall clock instead of adding one, so a late tick does not
 * accumulate drift.
 */
private suspend fun tickElapsed(startedAtMs: Long, elapsed: MutableIntState) {
    // Runs until the coroutine is cancelled; delay is where cancellation takes effect.
    while (true) {
        // Clamped at zero so a clock set behind startedAtMs never shows negative time; 2500 ms
        // elapsed shows 2.
        val seconds = ((System.currentTimeMillis() - startedAtMs) / 1000L).toInt().coerceAtLeast(0)
        // Writing an unchanged value does not invalidate readers, so only a new second recomposes
        // the header.
        elapsed.intValue = seconds
        delay(1_000)
    }
}
