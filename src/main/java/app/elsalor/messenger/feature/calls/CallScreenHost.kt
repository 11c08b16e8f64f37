/*
 * Shows the call screen that matches the controller's current CallState, and calls onFinish once
 * the call has nothing left to show. CallScreenHost wraps the content in CallInteractionScope. The
 * content reads the controller's flows as Compose state and sends user actions back to controller
 * methods. Screen sharing runs in order: a quality picker yields a profile, the controller returns
 * a context id, and the system screen-capture consent is launched. The consent result then either
 * starts the foreground service or cancels the request with the controller.
 */
package app.elsalor.messenger.feature.calls

import android.app.Activity
import android.content.Context
import android.media.projection.MediaProjectionManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import app.elsalor.messenger.core.common.model.CallState
import kotlinx.coroutines.delay

/**
 * onMinimize defaults to onFinish, so a caller that passes no separate minimize action closes the
 * host on back press or minimize.
 */
@Composable
fun CallScreenHost(
    controller: CallController,
    onFinish: () -> Unit,
    modifier: Modifier = Modifier,
    onMinimize: () -> Unit = onFinish,
    compact: Boolean = false,
    onRestore: () -> Unit = {},
) {
    CallInteractionScope {
        CallScreenHostContent(controller, onFinish, modifier, onMinimize, compact, onRestore)
    }
}

@Composable
private fun CallScreenHostContent(
    controller: CallController,
    onFinish: () -> Unit,
    modifier: Modifier = Modifier,
    onMinimize: () -> Unit = onFinish,
    compact: Boolean = false,
    onRestore: () -> Unit = {},
) {
    val state by controller.state.collectAsState()
    // Keyed on both state and compact. Ended and Idle always finish. A compact host also finishes
    // on any state other than Active, so a compact Failed call closes at once, while a full-screen
    // one waits (see below).
    LaunchedEffect(state, compact) {
        if (
            state is CallState.Ended ||
            state is CallState.Idle ||
            (compact && state !is CallState.Active)
        ) onFinish()
    }
    // Back is intercepted only for a full-screen active call. In every other state it falls
    // through to the default back handling.
    BackHandler(enabled = state is CallState.Active && !compact, onBack = onMinimize)
    val selfDeafened by controller.isSelfDeafened.collectAsState()
    val muted by controller.isMuted.collectAsState()
    val cameraEnabled by controller.isLocalVideoEnabled.collectAsState()
    val noiseSuppressionEnabled by controller.isNoiseSuppressed.collectAsState()
    val pendingAutoAnswer by controller.pendingAutoAnswerCallId.collectAsState()
    val audioRoutes by controller.availableAudioRoutes.collectAsState()
    val selectedAudioRoute by controller.selectedAudioRouteId.collectAsState()
    val mediaState by controller.mediaState.collectAsState()
    val listeningState by controller.listeningState.collectAsState()
    val pausedScreenShares by controller.pausedScreenShares.collectAsState()
    val diagnostics by controller.diagnostics.collectAsState()
    // The session id is the active call's id, or null in any other state.
    val toggleCamera = rememberCallCameraToggle(
        enabled = cameraEnabled,
        sessionId = (state as? CallState.Active)?.info?.callId,
        toggle = controller::toggleLocalVideo,
    )

    val context = LocalContext.current
    val screenSharePhase by controller.screenSharePhase.collectAsState()
    // The context id is saved across recreation, so a consent result that arrives after the
    // activity is rebuilt can still be matched to its request.
    val pendingScreenSharePermission = rememberSaveable { mutableStateOf<String?>(null) }
    val showQualityPicker = rememberSaveable { mutableStateOf(false) }
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val contextId = pendingScreenSharePermission.value
        // The id is cleared before any check, so a result is never applied twice. Clearing it also
        // lets the screen-share toggle open the picker again.
        pendingScreenSharePermission.value = null
        val data = result.data
        // The result is dropped if nothing was pending or if the controller no longer awaits this
        // id.
        if (contextId == null || !controller.awaitsScreenSharePermission(contextId)) return@rememberLauncherForActivityResult
        if (result.resultCode == Activity.RESULT_OK && data != null) {
            // If the foreground service fails to start, the request is cancelled so the controller
            // does not keep waiting for a permission that will never be used.
            runCatching {
                CallForegroundService.startScreenShare(context, contextId, result.resultCode, data)
            }.onFailure { controller.cancelScreenSharePermission(contextId) }
        } else {
            // Denied consent, or an OK result without data, cancels the request.
            controller.cancelScreenSharePermission(contextId)
        }
    }
    // The picker closes first. A null context id means the controller started no request, so no
    // consent dialog is launched.
    val onScreenShareProfilePicked: (ScreenShareProfile) -> Unit = { profile ->
        showQualityPicker.value = false
        val contextId = controller.requestScreenSharePermission(profile)
        if (contextId != null) {
            pendingScreenSharePermission.value = contextId
            runCatching {
                val projectionManager =
                    context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
                permissionLauncher.launch(projectionManager.createScreenCaptureIntent())
            }.onFailure {
                pendingScreenSharePermission.value = null
                controller.cancelScreenSharePermission(contextId)
            }
        }
    }
    if (showQualityPicker.value) {
        ScreenShareQualityPicker(
            onDismiss = { showQualityPicker.value = false },
            onStart = onScreenShareProfilePicked,
        )
    }
    // There are three cases. Any phase other than Idle stops sharing. Idle with no pending consent
    // opens the picker. Idle with consent still pending does nothing, so repeated taps cannot
    // stack a second system dialog.
    val onScreenShareToggle = {
        when {
            screenSharePhase != ScreenSharePhase.Idle -> controller.stopScreenShare()
            pendingScreenSharePermission.value == null -> showQualityPicker.value = true
            else -> Unit
        }
    }

    // Matches on a local snapshot, so each branch sees the concrete subtype and its fields.
    when (val current = state) {
        is CallState.Restoring -> CallTerminalScreen(
            stringResource(R.string.call_restoring_title),
            stringResource(R.string.call_restoring_message, current.info.remoteName),
            modifier = modifier,
        )
        is CallState.Incoming -> IncomingCallScreen(
            info = current.info,
            autoAnswer = pendingAutoAnswer == current.info.callId,
            onAccept = controller::answerCall,
            onReject = controller::rejectCall,
            modifier = modifier,
        )
        is CallState.Outgoing -> OutgoingCallScreen(
            info = current.info,
            isConnecting = false,
            onCancel = controller::hangUp,
            modifier = modifier,
        )
        is CallState.Connecting -> OutgoingCallScreen(
            info = current.info,
            isConnecting = true,
            onCancel = controller::hangUp,
            modifier = modifier,
        )
        is CallState.Active -> Box(
            modifier = if (compact) modifier else modifier.fillMaxSize(),
            propagateMinConstraints = false,
        ) {
            // The host modifier is applied to the surrounding Box, which fills the screen unless
            // compact, so the inner screen gets a plain Modifier. isScreenShareStarting is true in
            // every phase except Sharing, including Idle.
            ActiveCallScreen(
                info = current.info,
                startedAtMs = current.startedAtMs,
                isMuted = muted,
                isSelfDeafened = selfDeafened,
                isLocalVideoEnabled = cameraEnabled,
                isNoiseSuppressed = noiseSuppressionEnabled,
                isScreenShareEnabled = screenSharePhase != ScreenSharePhase.Idle,
                availableAudioRoutes = audioRoutes,
                selectedAudioRouteId = selectedAudioRoute,
                videoTiles = directVideoTiles(
                    info = current.info,
                    media = mediaState,
                    localMuted = muted,
                    localVideoEnabled = cameraEnabled,
                    localName = controller.localDisplayName.ifBlank {
                        // A blank local display name falls back to the localized "you" label.
                        stringResource(R.string.call_you)
                    },
                    localAvatarUrl = controller.localAvatarUrl,
                ),
                listeningState = listeningState,
                onRemoteAudioChange = controller::setRemoteAudioSettings,
                pausedScreenShares = pausedScreenShares,
                onScreenShareViewing = controller::setScreenShareViewing,
                renderer = controller.videoRenderer,
                onHangUp = controller::hangUp,
                onToggleMute = controller::toggleMute,
                onToggleSelfDeafen = controller::toggleSelfDeafen,
                onToggleLocalVideo = toggleCamera,
                onSwitchCamera = controller::switchCamera,
                onToggleNoiseSuppression = controller::toggleNoiseSuppression,
                onToggleScreenShare = onScreenShareToggle,
                onSelectAudioRoute = controller::selectAudioRoute,
                presentation = controller.presentation,
                onMinimize = onMinimize,
                modifier = Modifier,
                isScreenShareStarting = screenSharePhase != ScreenSharePhase.Sharing,
                compact = compact,
                onRestore = onRestore,
                mediaState = mediaState,
                diagnostics = diagnostics,
                onOutgoingAudioChange = controller::setOutgoingScreenAudio,
            )
        }
        is CallState.Failed -> if (!compact) {
            // Only the full-screen host draws the failure screen. In compact mode the effect above
            // has already called onFinish, so this branch draws nothing.
            CallTerminalScreen(
                title = stringResource(R.string.call_failed_title),
                message = current.reason,
                modifier = modifier,
            )
            // Keyed on the Failed instance, so a new failure restarts the wait. The failure screen
            // stays for 1,200 ms and then the host finishes.
            LaunchedEffect(current) {
                delay(1_200)
                onFinish()
            }
        }
        is CallState.Idle,
        is CallState.Ended -> Unit
    }
}
