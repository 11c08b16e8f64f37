/*
 * Coordinates one group call on the client: the signalling client creates or checks a room, a
 * LiveKit session carries the media, and the audio manager and a foreground service run around it.
 * The UI state moves from Idle through Joining and Active to Ended, and startCall and joinCall
 * only begin from Idle. endCall is guarded by an AtomicBoolean that is never reset, so once ended
 * the controller stays Ended. Jobs copy the session's flows into the controller's own StateFlows
 * and drop emissions from any session other than the current one. applyMediaState merges the local
 * mute and deafen state with per-participant media into the Active participant list.
 */
package app.elsalor.messenger.feature.calls

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log
import android.widget.Toast
import androidx.core.content.ContextCompat
import app.elsalor.messenger.data.realtime.RealtimeEvent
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
import kotlinx.coroutines.flow.FlowCollector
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
    /**
     * Set at once by joinCall, but by startCall only after the server returns a room. While it is
     * null, the three signalling collectors ignore every event. endCall clears it.
     */
    private var activeRoomId: String? = null
    /**
     * Every mirroring collector compares emissions against this reference, so a replaced or
     * disconnected session cannot write into the controller's flows. endCall sets it to null after
     * disconnecting.
     */
    internal var liveKitSession: LiveKitSession? = null
        private set
    /**
     * endCall cancels this, so an in-flight start or join stops at its next suspension point.
     */
    private var joinJob: Job? = null
    /**
     * One job per mirrored session flow. observeMediaState cancels each old job before launching
     * its replacement, so only one collector per flow is running.
     */
    private var mediaStateJob: Job? = null
    private var diagnosticsJob: Job? = null
    private var screenViewingJob: Job? = null
    private var listeningStateJob: Job? = null
    private var screenShareStateJob: Job? = null
    /**
     * Starts at construction time and is reset by transitionToActive to the moment the call became
     * Active.
     */
    var startedAtMs: Long = System.currentTimeMillis()
        private set

    val presentation = CallPresentationState()

    val availableAudioRoutes: StateFlow<List<CallAudioRoute>> = audioManager.availableRoutes
    val selectedAudioRouteId: StateFlow<String?> = audioManager.selectedRouteId

    /**
     * The only feedback is a short toast when selectRoute returns false. The route flows above
     * reflect the outcome.
     */
    fun selectAudioRoute(id: String) {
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
    /**
     * Holds the latest media snapshot from the current session. It is reset to an empty
     * CallMediaState in endCall.
     */
    private val _mediaState = MutableStateFlow(CallMediaState<Track>())
    val mediaState: StateFlow<CallMediaState<Track>> = _mediaState.asStateFlow()
    private val _pausedScreenShares = MutableStateFlow<Map<ScreenShareKey, PausedScreenShare>>(emptyMap())
    val pausedScreenShares: StateFlow<Map<ScreenShareKey, PausedScreenShare>> =
        _pausedScreenShares.asStateFlow()
    private val _listeningState = MutableStateFlow(CallListeningState())
    val listeningState: StateFlow<CallListeningState> = _listeningState.asStateFlow()
    private val _screenSharePhase = MutableStateFlow(ScreenSharePhase.Idle)
    val screenSharePhase: StateFlow<ScreenSharePhase> = _screenSharePhase.asStateFlow()
    /**
     * An immutable value that the toggles replace rather than mutate. It is reset to defaults when
     * the call ends.
     */
    private var ownAudio = OwnCallAudioState()
    /**
     * The cue player is the audio manager's playCue, so sound cues go through the same audio
     * routing as the call.
     */
    private val soundEvents = CallSoundEvents(audioManager::playCue)

    /**
     * Starts as true and is passed to publishMicrophone. It goes back to true at the end of every
     * call.
     */
    private val _isNoiseSuppressed = MutableStateFlow(true)
    val isNoiseSuppressed: StateFlow<Boolean> = _isNoiseSuppressed.asStateFlow()
    /**
     * Set before the change coroutine starts and cleared in its finally block, so at most one
     * noise-suppression change runs at a time.
     */
    private var noiseSuppressionChangeInProgress = false

    private var activeCallType: CallType = CallType.Audio
    /**
     * compareAndSet in endCall lets teardown run only once. The join coroutines check this flag
     * after each suspension so they stop building a call that is already ending.
     */
    private val isEnding = AtomicBoolean(false)
    /**
     * Not tied to scope or joinJob, so leave and cleanup requests launched here are not cancelled
     * with them. The SupervisorJob keeps one failed request from cancelling the others.
     */
    private val cleanupScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Video renderer of the current LiveKit session, if any. */
    val videoRenderer: CallVideoRenderer? get() = liveKitSession?.videoRenderer

    /**
     * These collectors run for the controller's whole lifetime whatever the call state is. The
     * signalling ones rely on the activeRoomId check to ignore unrelated rooms.
     */
    init {
        scope.launch {
            audioManager.interruptionState.collect(AudioStateCollector())
        }

        scope.launch {
            signalingClient.participantJoined.collect(ParticipantJoinedCollector())
        }

        scope.launch {
            signalingClient.participantLeft.collect(ParticipantLeftCollector())
        }

        scope.launch {
            signalingClient.callEnded.collect(CallEndedCollector())
        }
    }

    /**
     * Creates a room on the server, fetches LiveKit credentials, connects and publishes, and only
     * then marks the call Active and announces it with joinRoom. An isEnding check follows each
     * suspension so a hang-up during setup stops the sequence without building further.
     */
    fun startCall(chatId: String, callType: CallType) {
        if (_state.value != GroupCallUiState.Idle) return

        activeCallType = callType
        // The roomId is still empty because the server has not assigned one yet.
        _state.value = GroupCallUiState.Joining(roomId = "")

        joinJob =
            scope.launch {
                try {
                    val roomId = signalingClient.startGroupCall(chatId, callType)
                    if (!isEnding.get()) {
                        activeRoomId = roomId
                        _state.value = GroupCallUiState.Joining(roomId)

                        // For example, a roomId of "abc" gives the LiveKit room "group-call-abc".
                        // joinCallSession uses the same prefix, so callers and joiners meet in the
                        // same room.
                        val roomName = "group-call-$roomId"
                        val credentials = fetchLiveKitToken(apiBaseUrl, authToken, roomName)
                        if (isEnding.get()) return@launch

                        // The session is stored before connecting so that syncAudioState and the
                        // observers target it from the start.
                        val session = createSession()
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

                        // The audio manager is started again once the tracks are published, and
                        // syncAudioState then pushes the current mute state to it and the session.
                        audioManager.startCall(callType)
                        syncAudioState()

                        // The call becomes Active before joinRoom because addParticipantToState
                        // ignores joins in any other state.
                        transitionToActive(roomId, chatId, callType)
                        signalingClient.joinRoom(roomId)
                        GroupCallForegroundService.start(appContext, activeCallType == CallType.Video)
                        // This runs last, when the state is already Active, so participant
                        // callbacks it leads to are not dropped.
                        session.notifyExistingParticipants()
                    }
                } catch (t: Throwable) {
                    // Throwable also covers the CancellationException raised when endCall cancels
                    // joinJob. isEnding is already true in that case, so no second endCall runs.
                    Log.e("GroupCallController", "startCall failed", t)
                    if (!isEnding.get()) {
                        endCall("error")
                    }
                }
            }
    }

    /**
     * Sets the room at once because the room id is already known, unlike in startCall.
     */
    fun joinCall(roomId: String, chatId: String, callType: CallType, callInstanceId: String? = null) {
        if (_state.value != GroupCallUiState.Idle) return

        activeCallType = callType
        activeRoomId = roomId
        _state.value = GroupCallUiState.Joining(roomId)

        joinJob =
            scope.launch {
                joinCallSession(callInstanceId, roomId, callType, chatId)
            }
    }

    /**
     * With a callInstanceId, joinRoom is signalled first, using the instance id. Without one, the
     * room is first checked to be active: check throws IllegalStateException("Group call ended"),
     * the catch block handles it, and the call ends with "error". In that case joinRoom is sent
     * only after the state becomes Active.
     */
    private suspend fun joinCallSession(
        callInstanceId: String?,
        roomId: String,
        callType: CallType,
        chatId: String,
    ) {
        try {
            if (callInstanceId != null) {
                signalingClient.joinRoom(roomId, callInstanceId)
            } else {
                check(signalingClient.isRoomActive(roomId)) { "Group call ended" }
            }
            if (isEnding.get()) return
            val callId = "group-call-$roomId"
            // Unlike startCall, the token request also carries the callInstanceId, which may be
            // null.
            val credentials = fetchLiveKitToken(
                apiBaseUrl,
                authToken,
                callId,
                callInstanceId,
            )
            if (isEnding.get()) return

            val session = createSession()
            liveKitSession = session
            syncAudioState()
            observeMediaState(session)
            audioManager.startCall(callType)
            session.connect(credentials.url, credentials.token)
            if (isEnding.get()) return

            session.publishMicrophone(_isNoiseSuppressed.value)
            if (callType == CallType.Video) {
                session.publishCamera(true)
            }
            if (isEnding.get()) return
            audioManager.startCall(callType)
            syncAudioState()

            transitionToActive(
                roomId,
                chatId,
                callType,
            )
            // Only needed here when no instance id was given, because the other path already
            // joined at the top.
            if (callInstanceId == null) {
                signalingClient.joinRoom(roomId)
            }
            GroupCallForegroundService.start(
                appContext,
                callType == CallType.Video,
            )
            session.notifyExistingParticipants()
        } catch (error: Throwable) {
            Log.e("GroupCallController", "joinCall failed", error)
            if (isEnding.get()) return
            // cleanupStartFailed is only sent when joinRoom with an instance id may have gone out.
            // Its failure is only logged.
            if (callInstanceId != null) {
                cleanupScope.launch {
                    runCatching { signalingClient.cleanupStartFailed(roomId) }
                        .onFailure { Log.w("GroupCallController", "cleanupStartFailed failed", it) }
                }
            }
            endCall("error")
        }
    }

    /** Builds the LiveKit session for the current room; its callbacks feed this controller. */
    private fun createSession(): LiveKitSession =
        LiveKitSession(
            room = createCallRoom(appContext),
            scope = scope,
            onParticipantConnected = { participant ->
                participant.identity?.let { identity ->
                    val name = participant.name ?: identity.value
                    // Both username and display name come from the LiveKit name, falling back to
                    // the identity string, with no avatar. A user already added through signalling
                    // is skipped as a duplicate.
                    addParticipantToState(identity.value, name, name, null)
                }
            },
            onParticipantDisconnected = { identity ->
                removeParticipantFromState(identity)
            },
            onDisconnected = {
                scope.launch {
                    // endCall sets isEnding before it disconnects the session, so a disconnect it
                    // causes does not start a second end.
                    if (!isEnding.get()) {
                        endCallOnDisconnect()
                    }
                }
            },
            onMembershipChanged = MembershipChangeHandler(soundEvents),
            onScreenSharePhaseChanged = ScreenChangeHandler(soundEvents),
        )

    /**
     * The room id is read before endCall clears activeRoomId. leaveRoom then runs on cleanupScope,
     * after local teardown.
     */
    fun leaveCall() {
        val roomId = activeRoomId
        endCall("local_hangup")
        if (roomId != null) {
            cleanupScope.launch {
                LeaveRoomAction(roomId).run()
            }
        }
    }

    /**
     * Only works while Active. After the new state is pushed, soundEvents decides whether to play
     * a cue.
     */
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
        // The session also receives the audio manager's interruption flag, and applyMediaState
        // recomputes participant flags from the last media snapshot.
        audioManager.setMuted(ownAudio.isMuted)
        liveKitSession?.setAudioState(ownAudio.isMuted, ownAudio.isSelfDeafened, audioManager.interrupted)
        applyMediaState(_mediaState.value)
    }

    fun toggleNoiseSuppression() {
        if (_state.value !is GroupCallUiState.Active) return
        if (noiseSuppressionChangeInProgress) return
        // The session is captured so that toggleNoiseSuppressionChange can tell whether it was
        // replaced while the change was in flight.
        val session = liveKitSession ?: return
        val enabled = !_isNoiseSuppressed.value
        noiseSuppressionChangeInProgress = true
        scope.launch {
            toggleNoiseSuppressionChange(session, enabled)
        }
    }

    /**
     * Camera changes go to the foreground service, not to the session. Turning the camera on
     * without CAMERA permission does nothing, while turning it off is never blocked.
     */
    fun toggleVideo() {
        val active = _state.value as? GroupCallUiState.Active ?: return
        val nextEnabled = !active.groupCallState.isLocalVideoEnabled
        if (nextEnabled &&
            ContextCompat.checkSelfPermission(appContext, android.Manifest.permission.CAMERA) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        GroupCallForegroundService.updateCamera(appContext, nextEnabled)
    }

    /**
     * completed is invoked on every path: at once when there is no session or the call is not
     * Active, and otherwise in the finally block after the attempt.
     */
    internal fun setCameraEnabledFromService(enabled: Boolean, completed: () -> Unit) {
        val session = liveKitSession
        if (session == null || _state.value !is GroupCallUiState.Active) {
            completed()
            return
        }
        scope.launch {
            setCameraEnabledFromService(session, enabled, completed)
        }
    }

    fun switchCamera() = liveKitSession?.switchCamera()

    /**
     * Returns a request id from the session, or null when the call is not Active or there is no
     * session.
     */
    fun requestScreenSharePermission(profile: ScreenShareProfile = ScreenShareProfile()): String? {
        if (_state.value !is GroupCallUiState.Active) return null
        return liveKitSession?.requestScreenSharePermission(profile)
    }

    /** Stops the screen share of the session that is current when the callback is created. */
    internal fun screenShareStopCallback(): () -> Unit {
        val session = liveKitSession
        return {
            // While this session is still current, the controller path runs and also resets the
            // mirrored phase to Idle. Otherwise only the old session's share is stopped, and the
            // controller's state is left alone.
            if (liveKitSession == session) {
                stopScreenShare()
            } else {
                session?.stopScreenShare()
            }
        }
    }

    /**
     * Reads the session's own phase directly instead of the mirrored flow, and falls back to Idle
     * without a session.
     */
    internal val currentScreenSharePhase: ScreenSharePhase
        get() = liveKitSession?.screenSharePhase?.value ?: ScreenSharePhase.Idle

    fun awaitsScreenSharePermission(requestId: String): Boolean =
        _state.value is GroupCallUiState.Active &&
            liveKitSession?.awaitsScreenSharePermission(requestId) == true

    fun cancelScreenSharePermission(requestId: String) {
        liveKitSession?.cancelScreenSharePermission(requestId)
    }

    /**
     * Any result other than RESULT_OK cancels the pending request. The session is captured before
     * the coroutine starts.
     */
    fun startScreenShare(requestId: String, resultCode: Int, data: Intent) {
        if (resultCode != Activity.RESULT_OK) {
            cancelScreenSharePermission(requestId)
            return
        }

        val session = liveKitSession ?: return
        scope.launch {
            runScreenShare(session, requestId, data)
        }
    }

    private suspend fun runScreenShare(session: LiveKitSession, requestId: String, data: Intent) {
        // If starting fails, the pending permission request for this requestId is cancelled on the
        // same session.
        try {
            session.startScreenShare(requestId, data)
        } catch (e: Exception) {
            session.cancelScreenSharePermission(requestId)
            Log.w("GroupCallController", "Screen share failed", e)
        }
    }

    fun stopScreenShare() {
        // The mirrored phase is set to Idle before the session stops, so the UI does not wait for
        // the session's own phase emission.
        _screenSharePhase.value = ScreenSharePhase.Idle
        liveKitSession?.stopScreenShare()
    }

    /**
     * Switches between earpiece and speaker. If no route of the target type exists, nothing
     * happens, and unlike selectAudioRoute a failed selectRoute shows no toast.
     */
    fun toggleSpeaker() {
        val routes = audioManager.availableRoutes.value
        val targetType = if (audioManager.isSpeakerOn()) CallAudioRouteType.Earpiece else CallAudioRouteType.Speaker
        val route = routes.firstOrNull { it.type == targetType }
        if (route != null) {
            audioManager.selectRoute(route.id)
        }
    }

    fun setScreenShareViewing(identity: String, publicationSid: String, viewing: Boolean) {
        liveKitSession?.setScreenShareViewing(identity, publicationSid, viewing)
    }

    /**
     * Returns false when there is no session.
     */
    fun setRemotePublicationSubscribed(identity: String, publicationSid: String, subscribed: Boolean): Boolean =
        liveKitSession?.setSubscribed(identity, publicationSid, subscribed) ?: false

    /**
     * Does nothing for the local user, for identities not in the Active participant list, and
     * outside the Active state.
     */
    fun setRemoteAudioSettings(key: RemoteAudioKey, level: CallAudioLevel) {
        val active = _state.value as? GroupCallUiState.Active ?: return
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
        // The diagnostics flow is seeded synchronously, so the UI shows the new session's values
        // before its collector emits.
        diagnosticsJob?.cancel()
        _diagnostics.value = session.diagnostics.value
        diagnosticsJob = scope.launch {
            ObserveDiagnostics(session)()
        }
        screenViewingJob?.cancel()
        screenViewingJob = scope.launch {
            session.pausedScreenShares.collect(PausedScreenSharesCollector(session))
        }
        listeningStateJob?.cancel()
        listeningStateJob = scope.launch {
            observeListeningState(session)
        }
        screenShareStateJob?.cancel()
        screenShareStateJob = scope.launch {
            observeScreenSharePhase(session)
        }
        mediaStateJob?.cancel()
        mediaStateJob = scope.launch {
            observeCallMediaState(session)
        }
    }

    private suspend fun observeCallMediaState(session: LiveKitSession) {
        // Emissions from a session that is no longer current are discarded. For the current one,
        // the snapshot is stored and merged into the participants.
        session.mediaState.collect { state ->
            if (liveKitSession != session) return@collect
            _mediaState.value = state
            applyMediaState(state)
        }
    }

    private suspend fun observeListeningState(session: LiveKitSession) {
        session.listeningState.collect { listeningState ->
            if (liveKitSession == session) {
                _listeningState.value = listeningState
            }
        }
    }

    private suspend fun observeScreenSharePhase(session: LiveKitSession) {
        session.screenSharePhase.collect { phase ->
            if (liveKitSession == session) {
                _screenSharePhase.value = phase
            }
        }
    }

    /**
     * Wraps the diagnostics collection so the coroutine holds its session, and only emissions from
     * that session are copied.
     */
    private inner class ObserveDiagnostics(
        private val session: LiveKitSession,
    ) {
        suspend operator fun invoke() {
            session.diagnostics.collect(DiagnosticsCollector(session))
        }
    }

    private inner class DiagnosticsCollector(
        private val session: LiveKitSession,
    ) : FlowCollector<CallDiagnosticsState> {
        override suspend fun emit(value: CallDiagnosticsState) {
            // Identity comparison, so only the exact current session instance may update
            // diagnostics.
            if (liveKitSession === session) _diagnostics.value = value
        }
    }

    private inner class PausedScreenSharesCollector(
        private val session: LiveKitSession,
    ) : FlowCollector<Map<ScreenShareKey, PausedScreenShare>> {
        override suspend fun emit(value: Map<ScreenShareKey, PausedScreenShare>) {
            if (liveKitSession === session) _pausedScreenShares.value = value
        }
    }

    private inner class AudioStateCollector : FlowCollector<Boolean> {
        /**
         * The emitted flag is ignored; every emission triggers a full audio resync, and the sound
         * cue logic is told.
         */
        override suspend fun emit(value: Boolean) {
            syncAudioState()
            soundEvents.audioChanged(ownAudio)
        }
    }

    /**
     * Ends the call with the server-supplied reason, but only for the active room.
     */
    private inner class CallEndedCollector : FlowCollector<RealtimeEvent.GroupCallEnded> {
        override suspend fun emit(value: RealtimeEvent.GroupCallEnded) {
            val currentRoomId = activeRoomId ?: return
            if (value.roomId != currentRoomId) return
            endCall(value.reason)
        }
    }

    /**
     * Events for the local user are skipped because transitionToActive already adds the local
     * user.
     */
    private inner class ParticipantJoinedCollector : FlowCollector<RealtimeEvent.GroupCallParticipantJoined> {
        override suspend fun emit(value: RealtimeEvent.GroupCallParticipantJoined) {
            val currentRoomId = activeRoomId ?: return
            if (value.roomId != currentRoomId) return
            if (value.userId == currentUserId) return
            addParticipantToState(
                value.userId, value.username, value.displayName, value.avatarUrl,
            )
        }
    }

    /**
     * Goes through removeParticipantFromState, which does nothing outside the Active state.
     */
    private inner class ParticipantLeftCollector : FlowCollector<RealtimeEvent.GroupCallParticipantLeft> {
        override suspend fun emit(value: RealtimeEvent.GroupCallParticipantLeft) {
            val currentRoomId = activeRoomId ?: return
            if (value.roomId != currentRoomId) return
            removeParticipantFromState(value.userId)
        }
    }

    private inner class LeaveRoomAction(
        private val roomId: String,
    ) {
        suspend fun run() {
            signalingClient.leaveRoom(roomId)
        }
    }

    private fun endCallOnDisconnect() {
        endCall("disconnected")
    }

    /**
     * If the session is replaced mid-change, the new value is not recorded. On failure the flag
     * keeps its old value. The in-progress flag is cleared in every case.
     */
    private suspend fun toggleNoiseSuppressionChange(
        session: LiveKitSession,
        enabled: Boolean
    ) {
        try {
            session.setNoiseSuppression(enabled)
            // The session may have been replaced while the change was in flight.
            if (liveKitSession !== session) {
                return
            }
            _isNoiseSuppressed.value = enabled
        } catch (error: Exception) {
            Log.w("GroupCallController", "Failed to change microphone WebRTC noise suppression", error)
        } finally {
            noiseSuppressionChangeInProgress = false
        }
    }

    /**
     * The cue follows the camera state the session reports after the change, not the requested
     * value. The UI is only updated if the session is still current.
     */
    private suspend fun setCameraEnabledFromService(
        session: LiveKitSession,
        enabled: Boolean,
        completed: () -> Unit,
    ) {
        try {
            session.setVideoEnabled(enabled)
            if (liveKitSession == session) {
                applyMediaState(session.mediaState.value)
                soundEvents.cameraChanged(
                    session.mediaState.value.local?.isEnabled(CallMediaSource.Camera) == true
                )
            }
        } catch (e: Exception) {
            Log.w("GroupCallController", "Camera toggle failed", e)
        } finally {
            completed()
        }
    }

    /**
     * Outside the Active state the current value is returned unchanged.
     */
    private fun applyMediaState(media: CallMediaState<Track>) {
        _state.update { current ->
            val active = current as? GroupCallUiState.Active ?: return@update current
            val participants =
                active.groupCallState.participants.map { participant ->
                    val isSelf = participant.userId == currentUserId
                    // The local user reads media.local and remote users read media.remote by
                    // userId. Muted is ownAudio for the local user and a disabled microphone for
                    // others. Speaking needs a speaking, enabled microphone, and for the local
                    // user it also needs to be unmuted and not interrupted. For example, with the
                    // local microphone speaking but ownAudio muted, the local user shows not
                    // speaking. Without media, speaking is false and publications are cleared.
                    val participantMedia = if (isSelf) media.local else media.remote[participant.userId]
                    participantMedia?.let { pm ->
                        participant.copy(
                            isMuted = if (isSelf) ownAudio.isMuted else !pm.isEnabled(CallMediaSource.Microphone),
                            isVideoEnabled = pm.isEnabled(CallMediaSource.Camera),
                            isSpeaking = pm.isSpeaking && pm.isEnabled(CallMediaSource.Microphone) &&
                                (!isSelf || !ownAudio.isMuted && !audioManager.interrupted),
                            mediaPublications = pm.publications.mapValues { it.value.state },
                        )
                    } ?: participant.copy(
                        isMuted = if (isSelf) ownAudio.isMuted else participant.isMuted,
                        isSpeaking = false,
                        mediaPublications = emptyMap(),
                    )
                }
            // The local flags are taken from ownAudio and the local camera in the snapshot, not
            // from the participant entries.
            GroupCallUiState.Active(
                active.groupCallState.copy(
                    participants = participants,
                    isLocalMuted = ownAudio.isMuted,
                    isSelfDeafened = ownAudio.isSelfDeafened,
                    isLocalVideoEnabled = media.local?.isEnabled(CallMediaSource.Camera) == true,
                ),
            )
        }
    }

    /**
     * The list starts with only the local user. applyMediaState then fills in media, and
     * soundEvents starts from the current camera state and the remote identities, which are empty
     * without a session.
     */
    private fun transitionToActive(roomId: String, chatId: String, callType: CallType) {
        val self =
            GroupCallParticipant(
                currentUserId,
                currentUserDisplayName,
                currentUserDisplayName,
                currentUserAvatarUrl,
                isVideoEnabled = callType == CallType.Video,
            )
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
        applyMediaState(_mediaState.value)
        val localCameraEnabled =
            liveKitSession?.mediaState?.value?.local?.isEnabled(CallMediaSource.Camera) == true
        val remoteIdentities = liveKitSession?.mediaState?.value?.remote?.keys
        soundEvents.activate(true, ownAudio, localCameraEnabled, remoteIdentities ?: emptySet())
    }

    /**
     * Does nothing unless Active. A userId already present keeps its existing entry, so the
     * signalling and LiveKit paths cannot create duplicates. applyMediaState runs afterwards so
     * the new entry gets its media.
     */
    private fun addParticipantToState(userId: String, username: String, displayName: String, avatarUrl: String?) {
        _state.update { current ->
            val active = current as? GroupCallUiState.Active ?: return@update current
            if (active.groupCallState.participants.any { it.userId == userId }) return@update current
            val participant = GroupCallParticipant(userId, username, displayName, avatarUrl)
            GroupCallUiState.Active(
                active.groupCallState.copy(participants = active.groupCallState.participants + participant),
            )
        }
        applyMediaState(_mediaState.value)
    }

    /**
     * Does nothing outside the Active state. An unknown userId leaves the list unchanged.
     */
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

    /**
     * soundEvents.finish runs first so its cue can be handed to audioManager.endCall.
     * stopScreenShare runs while the session is still set, so the share actually stops. The audio
     * and service calls are wrapped in runCatching so a failure there cannot skip the session
     * disconnect and the resets after it.
     */
    private fun endCall(reason: String) {
        if (!isEnding.compareAndSet(false, true)) return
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
        stopScreenShare()
        screenShareStateJob?.cancel()
        screenShareStateJob = null
        activeRoomId = null
        // The registry entry is only cleared when it still refers to this controller.
        if (GroupCallControllerRegistry.current === this) {
            GroupCallControllerRegistry.current = null
        }
        _state.value = GroupCallUiState.Ended(reason)
        presentation.view = CallVideoViewState()
        runCatching { audioManager.endCall(cue) }
            .onFailure { Log.w("GroupCallController", "audioManager.endCall failed", it) }
        runCatching { GroupCallForegroundService.stop(appContext) }
            .onFailure { Log.w("GroupCallController", "GroupCallForegroundService.stop failed", it) }
        mediaStateJob?.cancel()
        mediaStateJob = null
        // Once liveKitSession is null, every session-reference check in the collectors fails, so
        // late emissions from the old session are ignored.
        liveKitSession?.disconnect()
        liveKitSession = null
        _mediaState.value = CallMediaState()
        ownAudio = OwnCallAudioState()
        _isNoiseSuppressed.value = true
    }

    /**
     * Joining may carry an empty roomId in startCall until the server answers. Ended is final
     * because isEnding is never cleared. Its reason is "error", "local_hangup", "disconnected" or
     * the server's reason.
     */
    sealed class GroupCallUiState {
        data object Idle : GroupCallUiState()

        data class Joining(val roomId: String) : GroupCallUiState()

        data class Active(val groupCallState: GroupCallState) : GroupCallUiState()

        data class Ended(val reason: String) : GroupCallUiState()
    }
}
