package app.elsalor.messenger.feature.calls

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log
import android.widget.Toast
import androidx.core.content.ContextCompat
import app.elsalor.messenger.core.common.model.CallMediaSource
import app.elsalor.messenger.core.common.model.CallType
import app.elsalor.messenger.core.common.model.GroupCallParticipant
import app.elsalor.messenger.core.common.model.GroupCallState
import io.livekit.android.room.track.Track
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Client-side controller for group calls.
 * Uses GroupCallSignalingClient for signalling and LiveKitSession for media transport.
 */
class GroupCallController(
    private val signalingClient: GroupCallSignalingClient,
    private val audioManager: CallAudioManager,
    private val appContext: Context,
    val currentUserId: String,
    private val currentUserDisplayName: String,
    private val currentUserAvatarUrl: String?,
    private val apiBaseUrl: String,
    private val authToken: String,
    private val scope: CoroutineScope,
) {
    private var activeRoomId: String? = null
    var liveKitSession: LiveKitSession? = null
        private set
    private var joinJob: Job? = null
    private var mediaStateJob: Job? = null
    private var diagnosticsJob: Job? = null
    private var screenViewingJob: Job? = null
    private var listeningStateJob: Job? = null
    private var screenShareStateJob: Job? = null
    var startedAtMs: Long = System.currentTimeMillis()
        private set

    val presentation = CallPresentationState()

    val availableAudioRoutes: StateFlow<List<CallAudioRoute>> = audioManager.availableRoutes
    val selectedAudioRouteId: StateFlow<String> = audioManager.selectedRouteId

    fun selectAudioRoute(id: String) {
        // A false return means the route could not be selected; the user only gets a short toast.
        if (!audioManager.selectRoute(id)) {
            Toast.makeText(
                appContext,
                appContext.getString(R.string.call_route_failed),
                Toast.LENGTH_SHORT,
            ).show()
        }
    }

    private val _state = MutableStateFlow<GroupCallUiState>(GroupCallUiState.Idle)
    val state: StateFlow<GroupCallUiState> = _state.asStateFlow()
    private val _diagnostics = MutableStateFlow(CallDiagnosticsState())
    val diagnostics: StateFlow<CallDiagnosticsState> = _diagnostics.asStateFlow()
    private val _mediaState = MutableStateFlow(CallMediaState<Track>())
    val mediaState: StateFlow<CallMediaState<Track>> = _mediaState.asStateFlow()
    private val _pausedScreenShares = MutableStateFlow<Map<ScreenShareKey, PausedScreenShare>>(emptyMap())
    val pausedScreenShares: StateFlow<Map<ScreenShareKey, PausedScreenShare>> =
        _pausedScreenShares.asStateFlow()
    private val _listeningState = MutableStateFlow(CallListeningState())
    val listeningState: StateFlow<CallListeningState> = _listeningState.asStateFlow()
    private val _screenSharePhase = MutableStateFlow(ScreenSharePhase.Idle)
    val screenSharePhase: StateFlow<ScreenSharePhase> = _screenSharePhase.asStateFlow()
    private var ownAudio = OwnCallAudioState()
    private val soundEvents = CallSoundEvents(audioManager::playCue)

    private val _isNoiseSuppressed = MutableStateFlow(true)
    val isNoiseSuppressed: StateFlow<Boolean> = _isNoiseSuppressed.asStateFlow()
    private var noiseSuppressionChangeInProgress = false

    private var activeCallType: CallType = CallType.Audio
    private val isEnding = AtomicBoolean(false)
    private val cleanupScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Video renderer of the current LiveKit session, if any. */
    val videoRenderer: CallVideoRenderer? get() = liveKitSession?.videoRenderer

    /**
     * Interruptions change the effective audio state, so the session and UI are resynced and the
     * sound cue logic is told.
     */
    init {
        scope.launch {
            audioManager.interruptionState.collect {
                syncAudioState()
                soundEvents.audioChanged(ownAudio)
            }
        }

        scope.launch {
            signalingClient.participantJoined.collect { participant ->
                addParticipantToState(
                    userId = participant.userId,
                    username = participant.username,
                    displayName = participant.displayName,
                    avatarUrl = participant.avatarUrl,
                )
            }
        }

        scope.launch {
            signalingClient.participantLeft.collect { participant ->
                removeParticipantFromState(participant.userId)
            }
        }

        scope.launch {
            signalingClient.callEnded.collect { event ->
                endCall(event.reason)
            }
        }
    }

    fun startCall(chatId: String, callType: CallType) {
        if (_state.value != GroupCallUiState.Idle) return

        activeCallType = callType
        // The room id is not known until startGroupCall returns, so Joining starts with an empty
        // id and is replaced below.
        _state.value = GroupCallUiState.Joining(roomId = "")

        joinJob =
            scope.launch {
                try {
                    val roomId = signalingClient.startGroupCall(chatId, callType)
                    // endCall may have run while startGroupCall was suspended; in that case the
                    // room id is dropped and no state is written over Ended.
                    if (!isEnding.get()) {
                        activeRoomId = roomId
                        _state.value = GroupCallUiState.Joining(roomId)

                        // LiveKit room name derived from the room id, e.g. room id "42" gives
                        // "group-call-42"; joinCall builds the same name.
                        val roomName = "group-call-$roomId"
                        val credentials = fetchLiveKitToken(apiBaseUrl, authToken, roomName)
                        // Each isEnding check follows a suspension point, so a hangup during the
                        // token fetch, connect or publish stops the join before it creates or
                        // activates anything more.
                        if (isEnding.get()) return@launch

                        val session =
                            LiveKitSession(
                                room = createCallRoom(appContext),
                                scope = scope,
                                onParticipantJoined = { participant ->
                                    val identity = participant.identity?.value ?: return@LiveKitSession
                                    addParticipantToState(
                                        userId = identity,
                                        username = participant.name ?: identity,
                                        displayName = participant.name ?: identity,
                                        avatarUrl = null,
                                    )
                                },
                                onParticipantLeft = { identity ->
                                    removeParticipantFromState(identity)
                                },
                                onReconnectRequired = {
                                    scope.launch { endCall("connection_lost") }
                                },
                                onRemoteMediaChanged = soundEvents::remoteMediaChanged,
                                onAudioRendererStarted = soundEvents::audioRendererStarted,
                            )
                        // Assigned before syncAudioState so the new session receives the current
                        // mute, deafen and interruption state before it publishes the microphone.
                        liveKitSession = session
                        syncAudioState()
                        observeMediaState(session)

                        audioManager.startCall(callType)

                        session.connect(credentials.url, credentials.token)
                        if (isEnding.get()) return@launch

                        session.publishMicrophone(_isNoiseSuppressed.value)
                        if (callType == CallType.Video) {
                            session.publishCamera(true)
                        }

                        if (isEnding.get()) return@launch

                        audioManager.startCall(callType)
                        syncAudioState()

                        // Must precede joinRoom and notifyExistingParticipants:
                        // addParticipantToState and applyMediaState ignore any state other than
                        // Active, so participant events that arrive earlier would be lost.
                        transitionToActive(roomId, chatId, callType)
                        signalingClient.joinRoom(roomId)
                        GroupCallForegroundService.start(appContext, activeCallType == CallType.Video)
                        session.notifyExistingParticipants()
                    }
                } catch (t: Throwable) {
                    // Catching Throwable also catches the CancellationException raised when
                    // endCall cancels joinJob; isEnding is already set then, so that case is only
                    // logged.
                    Log.e("GroupCallController", "startCall failed", t)
                    if (!isEnding.get()) {
                        endCall("error")
                    }
                }
            }
    }

    fun joinCall(roomId: String, chatId: String, callType: CallType, callInstanceId: String? = null) {
        if (_state.value != GroupCallUiState.Idle) return

        activeCallType = callType
        activeRoomId = roomId
        _state.value = GroupCallUiState.Joining(roomId)

        joinJob =
            scope.launch {
                try {
                    val roomName = "group-call-$roomId"
                    val credentials = fetchLiveKitToken(apiBaseUrl, authToken, roomName)
                    if (isEnding.get()) return@launch

                    val session =
                        LiveKitSession(
                            room = createCallRoom(appContext),
                            scope = scope,
                            onParticipantJoined = { participant ->
                                val identity = participant.identity?.value ?: return@LiveKitSession
                                addParticipantToState(
                                    userId = identity,
                                    username = participant.name ?: identity,
                                    displayName = participant.name ?: identity,
                                    avatarUrl = null,
                                )
                            },
                            onParticipantLeft = { identity ->
                                removeParticipantFromState(identity)
                            },
                            onReconnectRequired = {
                                scope.launch { endCall("connection_lost") }
                            },
                            onRemoteMediaChanged = soundEvents::remoteMediaChanged,
                            onAudioRendererStarted = soundEvents::audioRendererStarted,
                        )
                    liveKitSession = session
                    syncAudioState()
                    observeMediaState(session)

                    audioManager.startCall(callType)

                    session.connect(credentials.url, credentials.token)
                    if (isEnding.get()) return@launch

                    session.publishMicrophone(_isNoiseSuppressed.value)
                    if (callType == CallType.Video) {
                        session.publishCamera(true)
                    }

                    if (isEnding.get()) return@launch

                    audioManager.startCall(callType)
                    syncAudioState()

                    transitionToActive(roomId, chatId, callType)
                    signalingClient.joinRoom(roomId, callInstanceId)
                    GroupCallForegroundService.start(appContext, activeCallType == CallType.Video)
                    session.notifyExistingParticipants()
                } catch (t: Throwable) {
                    Log.e("GroupCallController", "joinCall failed", t)
                    if (!isEnding.get()) {
                        endCall("error")
                    }
                }
            }
    }

    fun leaveCall() {
        // Read before endCall, which clears activeRoomId.
        val roomId = activeRoomId
        endCall("local_hangup")
        if (roomId != null) {
            // Sent on cleanupScope, which has its own SupervisorJob and is not tied to scope, so
            // leaveRoom still runs if scope is cancelled.
            cleanupScope.launch {
                signalingClient.leaveRoom(roomId)
            }
        }
    }

    fun toggleMute() {
        if (_state.value !is GroupCallUiState.Active) return
        ownAudio = ownAudio.toggleMute()
        syncAudioState()
        soundEvents.audioChanged(ownAudio)
    }

    fun toggleSelfDeafen() {
        if (_state.value !is GroupCallUiState.Active) return
        ownAudio = ownAudio.toggleSelfDeafen()
        syncAudioState()
        soundEvents.audioChanged(ownAudio)
    }

    /** Pushes the own mute/deafen state to the audio manager, the session and the UI state. */
    private fun syncAudioState() {
        audioManager.setMuted(ownAudio.isMuted)
        liveKitSession?.setAudioState(ownAudio.isMuted, ownAudio.isSelfDeafened, audioManager.interrupted)
        applyMediaState(_mediaState.value)
    }

    fun toggleNoiseSuppression() {
        if (_state.value !is GroupCallUiState.Active) return
        // Allows one change at a time; the flow flips only if setNoiseSuppression returns
        // normally, and the flag is cleared even when it throws.
        if (noiseSuppressionChangeInProgress) return
        val session = liveKitSession ?: return
        val enabled = !_isNoiseSuppressed.value
        noiseSuppressionChangeInProgress = true
        scope.launch {
            try {
                session.setNoiseSuppression(enabled)
                _isNoiseSuppressed.value = enabled
            } finally {
                noiseSuppressionChangeInProgress = false
            }
        }
    }

    fun toggleVideo() {
        val active = _state.value as? GroupCallUiState.Active ?: return
        val nextEnabled = !active.groupCallState.isLocalVideoEnabled
        // Turning the camera on without the CAMERA permission is silently ignored; turning it off
        // is always allowed.
        if (nextEnabled &&
            ContextCompat.checkSelfPermission(appContext, android.Manifest.permission.CAMERA) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        // The camera is not published here; the foreground service calls back into
        // setCameraEnabledFromService.
        GroupCallForegroundService.updateCamera(appContext, nextEnabled)
    }

    internal fun setCameraEnabledFromService(enabled: Boolean, completed: () -> Unit) {
        val session = liveKitSession
        // completed is always called exactly once: immediately when there is no active session,
        // otherwise after publishCamera finishes or throws.
        if (session == null || _state.value !is GroupCallUiState.Active) {
            completed()
            return
        }
        scope.launch {
            try {
                session.publishCamera(enabled)
            } finally {
                completed()
            }
        }
    }

    fun switchCamera() = liveKitSession?.switchCamera()

    fun requestScreenSharePermission(profile: ScreenShareProfile = ScreenShareProfile()): String? {
        if (_state.value !is GroupCallUiState.Active) return null
        return liveKitSession?.requestScreenSharePermission(profile)
    }

    /** Stops the screen share of the session that is current when the callback is created. */
    internal fun screenShareStopCallback(): () -> Unit {
        // Captures the session now; if it has been replaced when the callback runs, only the
        // captured session's share is stopped and the controller's phase is left as is.
        val session = liveKitSession
        return {
            if (liveKitSession == session) {
                stopScreenShare()
            } else {
                session?.stopScreenShare()
            }
        }
    }

    internal val currentScreenSharePhase: ScreenSharePhase
        get() = liveKitSession?.screenSharePhase?.value ?: ScreenSharePhase.Idle

    fun awaitsScreenSharePermission(requestId: String): Boolean =
        _state.value is GroupCallUiState.Active &&
            liveKitSession?.awaitsScreenSharePermission(requestId) == true

    fun cancelScreenSharePermission(requestId: String) {
        liveKitSession?.cancelScreenSharePermission(requestId)
    }

    fun startScreenShare(requestId: String, resultCode: Int, data: Intent) {
        // A refused or cancelled capture prompt cancels the pending request instead of leaving it
        // open.
        if (resultCode != Activity.RESULT_OK) {
            cancelScreenSharePermission(requestId)
            return
        }

        val session = liveKitSession ?: return
        scope.launch {
            session.startScreenShare(requestId, data)
        }
    }

    fun stopScreenShare() {
        _screenSharePhase.value = ScreenSharePhase.Idle
        liveKitSession?.stopScreenShare()
    }

    fun toggleSpeaker() {
        val routes = audioManager.availableRoutes.value
        val targetType = if (audioManager.isSpeakerOn) CallAudioRouteType.Earpiece else CallAudioRouteType.Speaker
        val route = routes.firstOrNull { it.type == targetType }
        // Does nothing when the target route is not currently available.
        if (route != null) {
            audioManager.selectRoute(route.id)
        }
    }

    fun setScreenShareViewing(identity: String, publicationSid: String, viewing: Boolean) {
        liveKitSession?.setScreenShareViewing(identity, publicationSid, viewing)
    }

    fun setRemotePublicationSubscribed(identity: String, publicationSid: String, subscribed: Boolean): Boolean =
        liveKitSession?.setSubscribed(identity, publicationSid, subscribed) ?: false

    fun setRemoteAudioSettings(key: RemoteAudioKey, level: CallAudioLevel) {
        val active = _state.value as? GroupCallUiState.Active ?: return
        // Settings for the local user or for an identity not in the participant list are ignored.
        if (key.identity == currentUserId ||
            active.groupCallState.participants.none { it.userId == key.identity }
        ) {
            return
        }
        liveKitSession?.setRemoteAudioSettings(key, level)
    }

    fun setOutgoingScreenAudio(level: CallAudioLevel) {
        if (_state.value !is GroupCallUiState.Active) return
        liveKitSession?.setOutgoingScreenAudio(level)
    }

    /** Mirrors the session's state flows into the controller's flows. */
    private fun observeMediaState(session: LiveKitSession) {
        // Cancels the previous collectors so only the latest session feeds the controller's flows;
        // diagnostics are seeded synchronously before the first collected value.
        diagnosticsJob?.cancel()
        _diagnostics.value = session.diagnostics.value
        diagnosticsJob = scope.launch {
            session.diagnostics.collect { _diagnostics.value = it }
        }
        screenViewingJob?.cancel()
        screenViewingJob = scope.launch {
            session.pausedScreenShares.collect { _pausedScreenShares.value = it }
        }
        listeningStateJob?.cancel()
        listeningStateJob = scope.launch {
            session.listeningState.collect { _listeningState.value = it }
        }
        screenShareStateJob?.cancel()
        screenShareStateJob = scope.launch {
            session.screenSharePhase.collect { _screenSharePhase.value = it }
        }
        mediaStateJob?.cancel()
        mediaStateJob = scope.launch {
            session.mediaState.collect { media ->
                _mediaState.value = media
                applyMediaState(media)
            }
        }
    }

    /**
     * Only rewrites Active state. For the local user, isMuted comes from ownAudio rather than the
     * published microphone, and speaking also requires not muted and no audio interruption.
     */
    private fun applyMediaState(media: CallMediaState<Track>) {
        _state.update { current ->
            val active = current as? GroupCallUiState.Active ?: return@update current
            val participants =
                active.groupCallState.participants.map { participant ->
                    val isSelf = participant.userId == currentUserId
                    val participantMedia = if (isSelf) media.local else media.remote[participant.userId]
                    participantMedia?.let { pm ->
                        participant.copy(
                            isMuted = if (isSelf) ownAudio.isMuted else !pm.isEnabled(CallMediaSource.Microphone),
                            isVideoEnabled = pm.isEnabled(CallMediaSource.Camera),
                            isSpeaking = pm.isSpeaking && pm.isEnabled(CallMediaSource.Microphone) &&
                                (!isSelf || !ownAudio.isMuted && !audioManager.interrupted),
                            publications = pm.publications.mapValues { it.value.state },
                        )
                    } ?: participant.copy(
                        isMuted = if (isSelf) ownAudio.isMuted else participant.isMuted,
                        isSpeaking = false,
                        publications = emptyMap(),
                    )
                }
            GroupCallUiState.Active(
                active.groupCallState.copy(
                    participants = participants,
                    isMuted = ownAudio.isMuted,
                    isSelfDeafened = ownAudio.isSelfDeafened,
                    isLocalVideoEnabled = media.local?.isEnabled(CallMediaSource.Camera) == true,
                ),
            )
        }
    }

    private fun transitionToActive(roomId: String, chatId: String, callType: CallType) {
        val self =
            GroupCallParticipant(
                currentUserId,
                currentUserDisplayName,
                currentUserDisplayName,
                currentUserAvatarUrl,
                isVideoEnabled = callType == CallType.Video,
            )
        // Reset here so call duration counts from becoming Active, not from construction.
        startedAtMs = System.currentTimeMillis()
        _state.value =
            GroupCallUiState.Active(
                GroupCallState(
                    roomId,
                    chatId,
                    listOf(self),
                    callType,
                    isLocalVideoEnabled = callType == CallType.Video,
                ),
            )
        // Applies media state already collected while connecting, since the new Active state
        // starts with only the local participant.
        applyMediaState(_mediaState.value)
        val localCameraEnabled =
            liveKitSession?.mediaState?.value?.local?.isEnabled(CallMediaSource.Camera) == true
        val remoteIdentities = liveKitSession?.mediaState?.value?.remote?.keys
        soundEvents.activate(true, ownAudio, localCameraEnabled, remoteIdentities ?: emptySet())
    }

    private fun addParticipantToState(userId: String, username: String, displayName: String, avatarUrl: String?) {
        _state.update { current ->
            val active = current as? GroupCallUiState.Active ?: return@update current
            // Signaling and the LiveKit session both report joins; the first report wins, so a
            // LiveKit-first join keeps a null avatar.
            if (active.groupCallState.participants.any { it.userId == userId }) return@update current
            val participant = GroupCallParticipant(userId, username, displayName, avatarUrl)
            GroupCallUiState.Active(
                active.groupCallState.copy(participants = active.groupCallState.participants + participant),
            )
        }
        applyMediaState(_mediaState.value)
    }

    private fun removeParticipantFromState(userId: String) {
        _state.update { current ->
            val active = current as? GroupCallUiState.Active ?: return@update current
            GroupCallUiState.Active(
                active.groupCallState.copy(
                    participants = active.groupCallState.participants.filter { it.userId != userId },
                ),
            )
        }
    }

    private fun endCall(reason: String) {
        // Runs at most once per controller: isEnding is never reset, and state is left at Ended,
        // so startCall and joinCall (which require Idle) do nothing afterwards and the instance
        // cannot be reused.
        if (!isEnding.compareAndSet(false, true)) return
        // Taken before teardown; the returned cue is passed to audioManager.endCall.
        val cue = soundEvents.finish()
        diagnosticsJob?.cancel()
        diagnosticsJob = null
        _diagnostics.value = CallDiagnosticsState()
        listeningStateJob?.cancel()
        listeningStateJob = null
        _listeningState.value = CallListeningState()
        screenViewingJob?.cancel()
        screenViewingJob = null
        _pausedScreenShares.value = emptyMap()
        joinJob?.cancel()
        joinJob = null
        // Runs while liveKitSession is still set so the session's own screen share is stopped too.
        stopScreenShare()
        screenShareStateJob?.cancel()
        screenShareStateJob = null
        activeRoomId = null
        // Clears the registry only if it still points to this instance.
        if (GroupCallControllerRegistry.current === this) {
            GroupCallControllerRegistry.current = null
        }
        // Ended is published before the audio and service teardown, each wrapped in runCatching so
        // one failure does not skip disconnecting the session.
        _state.value = GroupCallUiState.Ended(reason)
        presentation.view = CallVideoViewState()
        runCatching { audioManager.endCall(cue) }
            .onFailure { Log.w("GroupCallController", "audioManager.endCall failed", it) }
        runCatching { GroupCallForegroundService.stop(appContext) }
            .onFailure { Log.w("GroupCallController", "GroupCallForegroundService.stop failed", it) }
        // Cancelled before disconnect so late session emissions cannot overwrite the reset media
        // state below.
        mediaStateJob?.cancel()
        mediaStateJob = null
        liveKitSession?.disconnect()
        liveKitSession = null
        _mediaState.value = CallMediaState()
        ownAudio = OwnCallAudioState()
        _isNoiseSuppressed.value = true
    }

    /**
     * Moves Idle, then Joining, then Active, then Ended; in this file Ended is never left.
     */
    sealed class GroupCallUiState {
        data object Idle : GroupCallUiState()

        data class Joining(val roomId: String) : GroupCallUiState()

        data class Active(val groupCallState: GroupCallState) : GroupCallUiState()

        data class Ended(val reason: String) : GroupCallUiState()
    }
}
