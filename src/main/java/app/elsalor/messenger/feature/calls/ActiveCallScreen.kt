/*
 * Turns call-level state into the arguments of ActiveCallContent and passes every callback and
 * flag through unchanged. It derives three values on the way: the participant list, the local user
 * id and a single screen-share phase. It also turns elapsed seconds into a clock string.
 */
package app.elsalor.messenger.feature.calls

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import app.elsalor.messenger.core.common.model.CallInfo

import io.livekit.android.room.track.Track

/**
 * The participant list keeps one entry per userId, in tile order. distinctBy keeps the first tile,
 * so a user with both a camera tile and a screen-share tile is listed once. The local user id
 * comes from the first tile marked local, and falls back to the literal "local" when no tile is
 * local, for example when videoTiles is empty.
 */
@Composable
fun ActiveCallScreen(
    info: CallInfo,
    startedAtMs: Long,
    isMuted: Boolean,
    isSelfDeafened: Boolean,
    isLocalVideoEnabled: Boolean,
    isNoiseSuppressed: Boolean,
    isScreenShareEnabled: Boolean,
    availableAudioRoutes: List<CallAudioRoute>,
    selectedAudioRouteId: String?,
    videoTiles: List<GroupVideoTile>,
    listeningState: CallListeningState,
    onRemoteAudioChange: (RemoteAudioKey, CallAudioLevel) -> Unit,
    pausedScreenShares: Map<ScreenShareKey, PausedScreenShare>,
    onScreenShareViewing: (String, String, Boolean) -> Unit,
    renderer: CallVideoRenderer?,
    onHangUp: () -> Unit,
    onToggleMute: () -> Unit,
    onToggleSelfDeafen: () -> Unit,
    onToggleLocalVideo: () -> Unit,
    onSwitchCamera: () -> Unit,
    onToggleNoiseSuppression: () -> Unit,
    onToggleScreenShare: () -> Unit,
    onSelectAudioRoute: (String) -> Unit,
    presentation: CallPresentationState,
    onMinimize: () -> Unit,
    modifier: Modifier = Modifier,
    isScreenShareStarting: Boolean = false,
    compact: Boolean = false,
    onRestore: () -> Unit = {},
    mediaState: CallMediaState<Track>,
    diagnostics: CallDiagnosticsState,
    onOutgoingAudioChange: (CallAudioLevel) -> Unit,
) = ActiveCallContent(
    remoteName = info.remoteName,
    participants = videoTiles.map { it.participant }.distinctBy { it.userId },
    videoTiles = videoTiles,
    isMuted = isMuted,
    isSelfDeafened = isSelfDeafened,
    isLocalVideoEnabled = isLocalVideoEnabled,
    localUserId = videoTiles.firstOrNull { it.isLocal }?.participant?.userId ?: "local",
    mediaState = mediaState,
    renderer = renderer,
    onHangUp = onHangUp,
    onToggleMute = onToggleMute,
    onToggleSelfDeafen = onToggleSelfDeafen,
    onToggleNoiseSuppression = onToggleNoiseSuppression,
    isNoiseSuppressed = isNoiseSuppressed,
    onToggleLocalVideo = onToggleLocalVideo,
    onSwitchCamera = onSwitchCamera,
    onToggleScreenShare = onToggleScreenShare,
    screenSharePhase = when {
        // The enabled check comes first, so a starting flag with sharing disabled still gives
        // Idle.
        !isScreenShareEnabled -> ScreenSharePhase.Idle
        // A share counts as Starting only while it is both enabled and starting; otherwise an
        // enabled share is Sharing.
        isScreenShareStarting -> ScreenSharePhase.Starting
        else -> ScreenSharePhase.Sharing
    },
    listeningState = listeningState,
    onRemoteAudioChange = onRemoteAudioChange,
    pausedScreenShares = pausedScreenShares,
    onScreenShareViewing = onScreenShareViewing,
    diagnostics = diagnostics,
    onOutgoingAudioChange = onOutgoingAudioChange,
    startedAtMs = startedAtMs,
    presentation = presentation,
    availableAudioRoutes = availableAudioRoutes,
    selectedAudioRouteId = selectedAudioRouteId,
    onSelectAudioRoute = onSelectAudioRoute,
    onMinimize = onMinimize,
    compact = compact,
    onRestore = onRestore,
    modifier = modifier,
)

/**
 * The hours field appears only when it is non-zero, so minutes never go above 59. For example,
 * 3725 gives 1, 2 and 5, which prints as "1:02:05", while 65 prints as "01:05".
 */
internal fun formatDuration(totalSeconds: Long): String {
    val hours = totalSeconds / 3600
    val minutes = totalSeconds % 3600 / 60
    val seconds = totalSeconds % 60
    return if (hours > 0) {
        "%d:%02d:%02d".format(hours, minutes, seconds)
    } else {
        "%02d:%02d".format(minutes, seconds)
    }
}
