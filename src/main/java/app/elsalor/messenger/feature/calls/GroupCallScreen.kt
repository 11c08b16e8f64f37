/*
 * Shows a group call and switches on the controller's UI state: a connecting view for Idle and
 * Joining, the shared active-call UI for Active, and an "ended" message for Ended, after which it
 * navigates back. Screen sharing runs in stages: the toggle opens a quality picker, the chosen
 * profile asks the controller for a request key, that key is saved and the system capture prompt
 * is launched, and the prompt's result either hands the key and projection data to the foreground
 * service or cancels the request. The pending key links these steps. The active view builds video
 * tiles from the participants and media state and passes the call values and callbacks on to
 * ActiveCallContent.
 */
package app.elsalor.messenger.feature.calls

import android.app.Activity
import android.content.Context
import android.media.projection.MediaProjectionManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import app.elsalor.messenger.core.common.model.GroupCallState

import io.livekit.android.room.track.Track

/**
 * Public entry point; passes every argument unchanged to the private content composable, run
 * inside CallInteractionScope.
 */
@Composable
fun GroupCallScreen(
    controller: GroupCallController,
    groupName: String,
    onNavigateBack: () -> Unit,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    onRestore: () -> Unit = {},
    inviteActions: (@Composable (onAdd: () -> Unit) -> Unit)? = null,
) {
    CallInteractionScope {
        GroupCallScreenContent(
            controller = controller,
            groupName = groupName,
            onNavigateBack = onNavigateBack,
            modifier = modifier,
            compact = compact,
            onRestore = onRestore,
            inviteActions = inviteActions,
        )
    }
}

@Composable
private fun GroupCallScreenContent(
    controller: GroupCallController,
    groupName: String,
    onNavigateBack: () -> Unit,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    onRestore: () -> Unit = {},
    inviteActions: (@Composable (onAdd: () -> Unit) -> Unit)?,
) {
    // Kept as a State object and read through .value at each use; the when below binds it to
    // `state` so the Active branch can read groupCallState through a smart cast.
    val uiState = controller.state.collectAsState()
    val availableAudioRoutes by controller.availableAudioRoutes.collectAsState()
    val selectedAudioRouteId by controller.selectedAudioRouteId.collectAsState()
    // Back is intercepted only for the full-size active call, where it calls onNavigateBack, the
    // same action given as onMinimize; while connecting, after the call ends, or in compact mode,
    // the press goes to whatever handler lies below.
    BackHandler(enabled = uiState.value is GroupCallController.GroupCallUiState.Active && !compact, onBack = onNavigateBack)
    val isNoiseSuppressed by controller.isNoiseSuppressed.collectAsState()
    val mediaState by controller.mediaState.collectAsState()
    val listeningState by controller.listeningState.collectAsState()
    val pausedScreenShares by controller.pausedScreenShares.collectAsState()
    val diagnostics by controller.diagnostics.collectAsState()
    // Null unless the state is Active, so outside an active call the camera toggle gets enabled =
    // false and a null session id.
    val activeState = uiState.value as? GroupCallController.GroupCallUiState.Active
    val callState = activeState?.groupCallState
    // The returned lambda is passed as onToggleVideo in the Active branch, so camera taps go
    // through this wrapper rather than straight to controller.toggleVideo.
    val cameraToggle = rememberCallCameraToggle(
        enabled = callState?.isLocalVideoEnabled == true,
        sessionId = callState?.roomId,
        toggle = controller::toggleVideo,
    )

    val currentUserId = controller.currentUserId
    val context = LocalContext.current
    val screenSharePhase by controller.screenSharePhase.collectAsState()
    // Key of the screen-share request waiting for the system capture prompt; saved across recreation.
    var pendingShareRequestKey by rememberSaveable { mutableStateOf<String?>(null) }
    // The pending key is read and cleared before anything else, so each saved key is used for at
    // most one result; a result with no saved key, or one the controller no longer awaits, is
    // dropped without further calls.
    val projectionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val key = pendingShareRequestKey
        pendingShareRequestKey = null
        if (key == null || !controller.awaitsScreenSharePermission(key)) return@rememberLauncherForActivityResult
        val data = result.data
        // A refused prompt (any code other than RESULT_OK) or a missing data intent cancels the
        // request with the controller under the same key.
        if (result.resultCode != Activity.RESULT_OK || data == null) {
            controller.cancelScreenSharePermission(key)
            return@rememberLauncherForActivityResult
        }
        // If starting the foreground service throws, the request is cancelled so the controller is
        // not left waiting on that key.
        runCatching {
            GroupCallForegroundService.startScreenShare(context, key, result.resultCode, data)
        }.onFailure {
            controller.cancelScreenSharePermission(key)
        }
    }

    // Screen-share capture profile picker, shown before the system capture prompt.
    var showQualityPicker by rememberSaveable { mutableStateOf(false) }
    // Closes the picker first; when the controller returns no key, nothing is launched and the
    // picker simply stays closed. The key is stored before the launch because the launcher
    // callback reads it back when the prompt returns.
    fun handleQualityProfileSelected(profile: ScreenShareProfile) {
        showQualityPicker = false
        val requestKey = controller.requestScreenSharePermission(profile) ?: return
        pendingShareRequestKey = requestKey
        runCatching {
            // Asks the system media projection service for its screen-capture consent intent; any
            // failure from the service lookup, the cast or the launch lands in onFailure below.
            val pm = context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            projectionLauncher.launch(pm.createScreenCaptureIntent())
        }.onFailure {
            // The capture prompt could not be launched: drop the pending key so a later tap can request again.
            pendingShareRequestKey = null
            controller.cancelScreenSharePermission(requestKey)
        }
    }
    // Dismissing only clears the flag; choosing a profile goes through
    // handleQualityProfileSelected, which also clears it.
    if (showQualityPicker) {
        ScreenShareQualityPicker(
            onDismiss = { showQualityPicker = false },
            onStart = ::handleQualityProfileSelected,
        )
    }
    // Any phase other than Idle stops the share. When Idle, the picker opens only if no request
    // key is pending, so a second tap while the system prompt is still open changes nothing.
    fun toggleScreenShare() {
        if (screenSharePhase != ScreenSharePhase.Idle) controller.stopScreenShare() else if (pendingShareRequestKey == null) showQualityPicker = true
    }

    // Keyed on the state value, so the effect reruns on each state change; on reaching Ended it
    // calls onNavigateBack once for that change.
    LaunchedEffect(uiState.value) {
        if (uiState.value is GroupCallController.GroupCallUiState.Ended) {
            onNavigateBack()
        }
    }

    // Compact mode takes only the full width and lets the parent decide the height; otherwise the
    // surface fills the whole screen.
    val contentModifier = if (compact) modifier.fillMaxWidth() else modifier.fillMaxSize()
    Surface(modifier = contentModifier, color = MaterialTheme.colorScheme.background) {
        // Idle and Joining share one connecting view, with a spinner, a label and a hang-up
        // button.
        when (val state = uiState.value) {
            is GroupCallController.GroupCallUiState.Idle,
            is GroupCallController.GroupCallUiState.Joining -> {
                Column(
                    modifier = Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(24.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    CircularProgressIndicator(
                        color = MaterialTheme.colorScheme.onSurface,
                        trackColor = Color.White.copy(alpha = 0.18f),
                    )
                    Spacer(Modifier.height(20.dp))
                    Text(
                        text = stringResource(R.string.group_call_connecting),
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.titleMedium,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(24.dp))
                    // Hanging up while still connecting leaves the call and navigates back right
                    // away, without waiting for the state to become Ended.
                    IconButton(
                        onClick = {
                            controller.leaveCall()
                            onNavigateBack()
                        },
                        modifier = Modifier.size(56.dp),
                        colors =
                            IconButtonDefaults.iconButtonColors(
                                containerColor = Color.Red,
                            ),
                        interactionSource = rememberCallInteractionSource(),
                    ) {
                        Icon(imageVector = Icons.Filled.CallEnd, contentDescription = null)
                    }
                }
            }

            is GroupCallController.GroupCallUiState.Active -> {
                Box(
                    modifier = if (compact) Modifier.fillMaxWidth() else Modifier.fillMaxSize(),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // onLeave only calls leaveCall, and navigation happens through the Ended
                    // effect above; onMinimize calls onNavigateBack without leaving. Mute, deafen,
                    // noise suppression, camera switching, remote and outgoing audio levels,
                    // screen-share viewing and audio route selection are bound to controller
                    // methods, and the camera toggle goes through the remembered wrapper.
                    ActiveGroupCallContent(
                        groupName = groupName,
                        groupCallState = state.groupCallState,
                        currentUserId = currentUserId,
                        mediaState = mediaState,
                        renderer = controller.videoRenderer,
                        onLeave = { controller.leaveCall() },
                        onToggleMute = controller::toggleMute,
                        onToggleSelfDeafen = controller::toggleSelfDeafen,
                        onToggleNoiseSuppression = controller::toggleNoiseSuppression,
                        isNoiseSuppressed = isNoiseSuppressed,
                        onToggleVideo = cameraToggle,
                        onSwitchCamera = controller::switchCamera,
                        onToggleScreenShare = ::toggleScreenShare,
                        screenSharePhase = screenSharePhase,
                        listeningState = listeningState,
                        onRemoteAudioChange = controller::setRemoteAudioSettings,
                        pausedScreenShares = pausedScreenShares,
                        onScreenShareViewing = controller::setScreenShareViewing,
                        diagnostics = diagnostics,
                        onOutgoingAudioChange = controller::setOutgoingScreenAudio,
                        startedAtMs = controller.startedAtMs,
                        presentation = controller.presentation,
                        routes = availableAudioRoutes,
                        routeId = selectedAudioRouteId,
                        onSelectRoute = controller::selectAudioRoute,
                        onMinimize = onNavigateBack,
                        compact = compact,
                        onRestore = onRestore,
                        inviteActions = inviteActions,
                    )
                }
            }

            is GroupCallController.GroupCallUiState.Ended -> {
                // Shown until the Ended effect's navigation takes effect.
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        text = stringResource(R.string.group_call_ended),
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
            }
        }
    }
}

/**
 * Turns a group call's state into the arguments of the shared ActiveCallContent: the group name
 * becomes the subtitle, the mute, deafen and local video flags are read from groupCallState, and
 * the fullscreen control is always enabled.
 */
@Composable
fun ActiveGroupCallContent(
    groupName: String,
    groupCallState: GroupCallState,
    currentUserId: String,
    mediaState: CallMediaState<Track>,
    renderer: CallVideoRenderer?,
    onLeave: () -> Unit,
    onToggleMute: () -> Unit,
    onToggleSelfDeafen: () -> Unit,
    onToggleNoiseSuppression: () -> Unit,
    isNoiseSuppressed: Boolean,
    onToggleVideo: () -> Unit,
    onSwitchCamera: () -> Unit,
    onToggleScreenShare: () -> Unit,
    screenSharePhase: ScreenSharePhase,
    listeningState: CallListeningState,
    onRemoteAudioChange: (RemoteAudioKey, CallAudioLevel) -> Unit,
    pausedScreenShares: Map<ScreenShareKey, PausedScreenShare>,
    onScreenShareViewing: (roomId: String, sid: String, viewing: Boolean) -> Unit,
    diagnostics: CallDiagnosticsState,
    onOutgoingAudioChange: (CallAudioLevel) -> Unit,
    startedAtMs: Long,
    presentation: CallPresentationState,
    routes: List<CallAudioRoute>,
    routeId: String?,
    onSelectRoute: (String) -> Unit,
    onMinimize: () -> Unit,
    compact: Boolean,
    onRestore: () -> Unit,
    modifier: Modifier = Modifier,
    inviteActions: (@Composable (onAdd: () -> Unit) -> Unit)? = null,
) {
    // Tiles come from the group's participants, the current user id and the media state. The call
    // sits in the composable body, so it runs again each time this composable recomposes.
    val participantTiles = groupVideoTiles(
        participants = groupCallState.participants,
        currentUserId = currentUserId,
        media = mediaState,
    )
    // Several parameters change names on the way through: onLeave becomes onHangUp, onToggleVideo
    // becomes onToggleLocalVideo, routes becomes availableAudioRoutes, routeId becomes
    // selectedAudioRouteId, onSelectRoute becomes onSelectAudioRoute, and currentUserId becomes
    // localUserId.
    ActiveCallContent(
        subtitle = groupName,
        participants = groupCallState.participants,
        videoTiles = participantTiles,
        isMuted = groupCallState.isLocalMuted,
        isSelfDeafened = groupCallState.isSelfDeafened,
        isLocalVideoEnabled = groupCallState.isLocalVideoEnabled,
        localUserId = currentUserId,
        mediaState = mediaState,
        renderer = renderer,
        showFullscreenControl = true,
        onHangUp = onLeave,
        onToggleMute = onToggleMute,
        onToggleSelfDeafen = onToggleSelfDeafen,
        onToggleNoiseSuppression = onToggleNoiseSuppression,
        isNoiseSuppressed = isNoiseSuppressed,
        onToggleLocalVideo = onToggleVideo,
        onSwitchCamera = onSwitchCamera,
        onToggleScreenShare = onToggleScreenShare,
        screenSharePhase = screenSharePhase,
        listeningState = listeningState,
        onRemoteAudioChange = onRemoteAudioChange,
        pausedScreenShares = pausedScreenShares,
        onScreenShareViewing = onScreenShareViewing,
        diagnostics = diagnostics,
        onOutgoingAudioChange = onOutgoingAudioChange,
        startedAtMs = startedAtMs,
        presentation = presentation,
        availableAudioRoutes = routes,
        selectedAudioRouteId = routeId,
        onSelectAudioRoute = onSelectRoute,
        onMinimize = onMinimize,
        compact = compact,
        onRestore = onRestore,
        modifier = modifier,
        inviteActions = inviteActions,
    )
}
