/*
 * Runs one voice or video call at a time as a state machine over CallState: Idle, Incoming,
 * Outgoing, Connecting, Active, Restoring, Ended and Failed. Realtime signaling events first pass
 * through routePolicyEvent. There, incoming calls wait on an asynchronous policy check before
 * handleEvent sees them, and terminal events are recorded. User actions such as initiateCall,
 * answerCall, hangUp and the media toggles emit signaling and start or stop a LiveKit session
 * through launchCallSetup. Shared state lives under stateLock, and the setupGeneration and
 * policyGeneration counters let late coroutines notice that their work is stale and drop it. A
 * persisted snapshot lets a Connecting, Active or Restoring call come back as Restoring when the
 * controller is rebuilt. Every terminal transition tears down timers, audio, telecom, the
 * foreground service and the session, then returns to Idle after three seconds.
 */
package app.elsalor.messenger.feature.calls

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.telecom.DisconnectCause
import android.util.Log
import android.widget.Toast

import androidx.core.content.ContextCompat

import app.elsalor.messenger.core.common.model.CallInfo
import app.elsalor.messenger.core.common.model.CallNotificationContract
import app.elsalor.messenger.core.common.model.CallParticipantRole
import app.elsalor.messenger.core.common.model.CallState
import app.elsalor.messenger.core.common.model.CallType
import app.elsalor.messenger.core.common.model.CallMediaSource
import app.elsalor.messenger.data.realtime.CallAnswerUnavailableException
import app.elsalor.messenger.data.realtime.CallSignalingClient
import app.elsalor.messenger.data.realtime.RealtimeEvent

import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack

import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest

/**
 * backgroundScope defaults to scope and carries the event collector and the policy checks, while
 * scope runs setup, timers and mirrors. incomingCallAllowed is the policy that decides whether a
 * caller may ring, and audioManagerFactory only decides how the CallAudioManager is built.
 */
class CallController(
    private val signalingClient: CallSignalingClient,
    private val currentUserId: String,
    private val currentUserName: String,
    private val currentUserAvatar: String?,
    private val appContext: Context,
    private val apiBaseUrl: String,
    private val authToken: String,
    private val scope: CoroutineScope,
    realtimeEvents: SharedFlow<RealtimeEvent>,
    private val persistedCallStore: PersistedCallStore,
    private val backgroundScope: CoroutineScope = scope,
    private val callSoundsEnabled: () -> Boolean = { true },
    private val onIncomingPresented: (CallInfo) -> Unit = {},
    private val onIncomingCleared: (String) -> Unit = {},
    private val incomingCallAllowed: suspend (String) -> Boolean = { true },
    private val audioManagerFactory: (Context, CallAudioManager.Listener) -> CallAudioManager =
        { context, listener -> CallAudioManager(context, listener) },
) {
    // The single source of truth for the call phase. The call-flow methods change it while holding
    // stateLock; readers use state.
    private val _state = MutableStateFlow<CallState>(CallState.Idle)
    val state: StateFlow<CallState> = _state.asStateFlow()
    // resetControls puts presentation.view back to a default CallVideoViewState between calls.
    val presentation = CallPresentationState()
    // Holds mute, deafen and the mute value saved before deafening together. It changes only
    // through updateOwnAudio, resetControls or bootstrapFromPersistence, and it is written into
    // every snapshot.
    private var ownAudio = OwnCallAudioState()

    private val _isSelfDeafened = MutableStateFlow(false)
    val isSelfDeafened: StateFlow<Boolean> = _isSelfDeafened.asStateFlow()

    private val _isMuted = MutableStateFlow(false)
    val isMuted: StateFlow<Boolean> = _isMuted.asStateFlow()

    private val _isLocalVideoEnabled = MutableStateFlow(false)
    val isLocalVideoEnabled: StateFlow<Boolean> = _isLocalVideoEnabled.asStateFlow()

    private val _isNoiseSuppressed = MutableStateFlow(true)
    val isNoiseSuppressed: StateFlow<Boolean> = _isNoiseSuppressed.asStateFlow()
    // Blocks a second noise-suppression toggle while a session is still applying the previous one.
    // toggleNoiseSuppressionFor clears it in its finally block.
    private var noiseSuppressionChangeInProgress = false

    // Mirrored from the current session by ScreenSharePhaseCollector. stopScreenShare forces it
    // back to Idle at once, without waiting for the session.
    private val _screenSharePhase = MutableStateFlow(ScreenSharePhase.Idle)
    val screenSharePhase: StateFlow<ScreenSharePhase> = _screenSharePhase.asStateFlow()

    // True only while the mirrored phase is Sharing; stopScreenShare also clears it directly.
    private val _isScreenShareEnabled = MutableStateFlow(false)
    val isScreenShareEnabled: StateFlow<Boolean> = _isScreenShareEnabled.asStateFlow()

    private val _diagnostics = MutableStateFlow(CallDiagnosticsState())
    val diagnostics: StateFlow<CallDiagnosticsState> = _diagnostics.asStateFlow()

    // A copy of the current session's media state. releaseLiveKit resets it to an empty
    // CallMediaState, and the two video-track flows below are derived from it.
    private val _mediaState = MutableStateFlow(CallMediaState<Track>())
    val mediaState: StateFlow<CallMediaState<Track>> = _mediaState.asStateFlow()

    private val _pausedScreenShares = MutableStateFlow<Map<ScreenShareKey, PausedScreenShare>>(emptyMap())
    val pausedScreenShares: StateFlow<Map<ScreenShareKey, PausedScreenShare>> = _pausedScreenShares.asStateFlow()

    private val _listeningState = MutableStateFlow(CallListeningState())
    val listeningState: StateFlow<CallListeningState> = _listeningState.asStateFlow()

    private val _localVideoTrack = MutableStateFlow<VideoTrack?>(null)
    val localVideoTrack: StateFlow<VideoTrack?> = _localVideoTrack.asStateFlow()

    private val _remoteVideoTrack = MutableStateFlow<VideoTrack?>(null)
    val remoteVideoTrack: StateFlow<VideoTrack?> = _remoteVideoTrack.asStateFlow()

    // Holds the call id of a persisted pending Answer action, or null. refreshPendingActionState
    // recomputes it from the store; other pending action kinds never set it.
    private val _pendingAutoAnswerCallId = MutableStateFlow<String?>(null)
    val pendingAutoAnswerCallId: StateFlow<String?> = _pendingAutoAnswerCallId.asStateFlow()
    // Built once per controller. The listener routes every audio interruption change into
    // syncMuteState, and soundsEnabled receives the callSoundsEnabled function itself rather than
    // a Boolean taken now.
    private val audioManager = audioManagerFactory(
        appContext,
        CallAudioManager.Listener { isInterrupted -> handleAudioInterruptionChanged(isInterrupted) },
    ).apply { soundsEnabled = callSoundsEnabled }
    // Turns audio, camera and screen-share changes into sound cues and plays them through
    // audioManager. reset drops pending state and finish yields the cue to play at the end.
    private val soundEvents = CallSoundEvents(playSoundCues(audioManager))
    // Owns the 30 s ringing timeout and the 20 s connection timeout. Every terminal transition and
    // prepareForNewCall cancel both through cancelAll.
    private val timerManager = CallTimerManager(scope)
    private val proximityManager = ProximitySensorManager(appContext)
    // The manager receives hangUp, so a disconnect started by the system ends the call through the
    // same path as the in-app button.
    private val telecomManager: TelecomCallManager? = TelecomCallManager(appContext, ::hangUp)
    // Set only by attachSession after the setup is confirmed current, and cleared by
    // releaseLiveKit. Callbacks compare against it by identity (===) to tell whether their session
    // is still the live one.
    private var liveKitSession: LiveKitSession? = null
    // Collects the realtime events. cancel() cancels it, after which the controller no longer
    // reacts to signaling.
    private var eventJob: kotlinx.coroutines.Job? = null
    // The five jobs below each collect one session flow into the matching controller flow.
    // startMirroringMediaState and releaseLiveKit cancel and replace them.
    private var mediaStateMirrorJob: kotlinx.coroutines.Job? = null
    private var screenViewingJob: kotlinx.coroutines.Job? = null
    private var listeningStateJob: kotlinx.coroutines.Job? = null
    private var screenShareStateJob: kotlinx.coroutines.Job? = null
    private var diagnosticsJob: kotlinx.coroutines.Job? = null
    // One grace tracker per session, created in createLiveKitSession. releaseLiveKit closes it so
    // an older session's grace cannot end a newer call.
    private var peerReconnectGrace: CallPeerReconnectGrace? = null
    // Holds the setup generation whose ready step has run, and null otherwise. Equality with
    // setupGeneration means media is usable for the current setup, which markConnectedIfReady and
    // the CallAnswered branch rely on.
    private var mediaReadyGeneration: Long? = null
    // The call start time carried across restore and persistence, so a restored call keeps its
    // original timer. It is null for calls that have not connected yet.
    private var lastKnownStartedAtMs: Long? = null
    // The monitor for state, generations and session fields. JVM monitors are reentrant, so
    // helpers that lock it again while their caller already holds it do not deadlock.
    private val stateLock = Any()
    // Incremented by every releaseLiveKit call. Setup coroutines and callbacks capture the value
    // and drop their work once it differs. For example, a setup captured 4, hangUp releases and
    // the counter becomes 5, so a late connect callback is ignored.
    private var setupGeneration = 0L
    // The current setup coroutine. releaseLiveKit cancels it, and handleCallSessionEvent checks
    // isActive so it does not start a second restore.
    private var setupJob: kotlinx.coroutines.Job? = null
    // Rewrites the snapshot every five seconds while Active; releaseLiveKit cancels it.
    private var snapshotHeartbeat: kotlinx.coroutines.Job? = null
    // Incoming-call policy checks run off the signaling listener. A generation
    // counter keeps an outdated lookup from rejecting or presenting a call.
    private var pendingPolicyJob: kotlinx.coroutines.Job? = null
    // The call id whose policy check is running, or null when none is running.
    private var pendingPolicyCallId: String? = null
    // Insertion-ordered ids of calls already seen ending, so a policy check that finishes late
    // does not present a call that is already over.
    private val terminalBeforePolicy = linkedSetOf<String>()
    private var policyGeneration = 0L

    // History is stored per signed-in user id.
    private val callHistoryStore = CallHistoryStore.get(appContext, currentUserId)

    val localDisplayName: String
        get() = currentUserName

    val localAvatarUrl: String?
        get() = currentUserAvatar

    val availableAudioRoutes: StateFlow<List<CallAudioRoute>>
        get() = audioManager.availableRoutes

    val selectedAudioRouteId: StateFlow<String?>
        get() = audioManager.selectedRouteId

    // Null whenever no session is attached.
    val videoRenderer: CallVideoRenderer?
        get() = liveKitSession?.videoRenderer

    // The pending-answer flag is filled from storage first. Event collection is launched before
    // bootstrapFromPersistence, which requests the call session; the reply to that request arrives
    // through the same collector.
    init {
        refreshPendingActionState()
        eventJob = backgroundScope.launch {
            collectRealtimeEvents(realtimeEvents)
        }
        bootstrapFromPersistence()
    }

    fun registerTelecomPhoneAccount() {
        telecomManager?.registerPhoneAccount()
    }

    // Does nothing unless the controller is Idle. The call id comes from linkCallId when given and
    // otherwise from a random UUID, and the room name is always "call-" plus that id.
    fun initiateCall(
        toUserId: String,
        toName: String,
        callType: CallType,
        avatarUrl: String? = null,
        linkToken: String? = null,
        linkCallId: String? = null,
    ) {
        val info: CallInfo
        val roomName: String
        // The Idle check and the move to Outgoing happen under one lock, so two racing
        // initiateCall calls cannot both start a call.
        synchronized(stateLock) {
            if (state.value !is CallState.Idle) return
            // clearPersistence = true drops any leftover snapshot before the new call writes its
            // own.
            prepareForNewCall(clearPersistence = true)
            lastKnownStartedAtMs = null
            val callId = linkCallId ?: UUID.randomUUID().toString()
            roomName = "call-$callId"
            info = CallInfo(
                callId = callId,
                remoteUserId = toUserId,
                remoteName = toName,
                remoteAvatarUrl = avatarUrl,
                callType = callType,
                participantRole = CallParticipantRole.Caller,
                roomName = roomName,
            )
            // Video starts on only for a video call with camera permission; an audio call or a
            // missing permission leaves it off.
            _isLocalVideoEnabled.value = callType == CallType.Video && hasCameraPermission()
            _state.value = CallState.Outgoing(info)
            persistCurrentState()
        }
        // launchCallSetup takes the lock again and releases any old session. initiate sends the
        // call and waits for the acknowledgement, and only then arms the ringing timeout.
        launchCallSetup(
            info = info,
            enableLocalVideo = callType == CallType.Video && hasCameraPermission(),
            errorMessage = R.string.call_error_prepare,
            initiate = {
                signalingClient.initiateAndAwait(
                    callId = info.callId,
                    toUserId = toUserId,
                    fromUserId = currentUserId,
                    roomName = roomName,
                    callType = if (callType == CallType.Video) "video" else "audio",
                    fromName = toName,
                    fromAvatar = avatarUrl,
                    callerName = currentUserName,
                    callerAvatar = currentUserAvatar,
                    linkToken = linkToken,
                )
                synchronized(stateLock) {
                    // The await can take a while, so the timeout is armed only if this same call
                    // is still Outgoing.
                    if ((state.value as? CallState.Outgoing)?.info?.callId == info.callId) {
                        // After 30 000 ms with no answer, the still-Outgoing call emits end to the
                        // callee and ends locally with Timeout. The callback re-checks the call id
                        // under the lock.
                        timerManager.startCallTimeout(30_000L) {
                            synchronized(stateLock) {
                                val current = state.value as? CallState.Outgoing
                                if (current?.info?.callId == info.callId) {
                                    signalingClient.emitEnd(
                                        callId = info.callId,
                                        toUserId = info.remoteUserId,
                                        fromUserId = currentUserId,
                                    )
                                    transitionToEnded(CallState.EndReason.Timeout)
                                }
                            }
                        }
                    }
                }
            },
            ready = { session -> session.notifyExistingParticipants() },
        )
    }

    // Moves Incoming to Connecting under the lock and keeps the incoming value. The rest runs
    // outside the lock: it cancels the ringing timeout, removes the notification and consumes a
    // matching pending Answer action. A call in any other state is left as it is.
    fun answerCall() {
        val incoming = synchronized(stateLock) {
            val current = state.value as? CallState.Incoming ?: return
            _state.value = CallState.Connecting(current.info)
            current
        }
        timerManager.cancelCallTimeout()
        clearIncomingNotification(incoming.info.callId)
        clearPendingActionIfMatches(incoming.info.callId, PendingCallActionKind.Answer)
        // The camera starts only for a video call with permission granted, matching initiateCall.
        val enableCamera = incoming.info.callType == CallType.Video && hasCameraPermission()
        _isLocalVideoEnabled.value = enableCamera
        // answerAndAwait may throw CallAnswerUnavailableException, which the setup job turns into
        // a silent end. Once media is ready, ready clears the notification again, persists the
        // Connecting phase, starts the foreground service and arms the 20 s connection timeout.
        launchCallSetup(
            info = incoming.info,
            enableLocalVideo = enableCamera,
            errorMessage = R.string.call_error_answer,
            initiate = {
                signalingClient.answerAndAwait(
                    callId = incoming.info.callId,
                    fromUserId = incoming.info.remoteUserId,
                    toUserId = currentUserId,
                )
            },
            ready = { session ->
                clearIncomingNotification(incoming.info.callId)
                persistCurrentState()
                startForegroundService()
                scheduleConnectionTimeout(incoming.info)
                session.notifyExistingParticipants()
            },
        )
    }

    // Applies only while ringing. It consumes a matching pending Reject action, sends reject to
    // the caller and ends with Rejected.
    fun rejectCall() {
        synchronized(stateLock) {
            val current = state.value as? CallState.Incoming ?: return
            timerManager.cancelCallTimeout()
            clearPendingActionIfMatches(current.info.callId, PendingCallActionKind.Reject)
            signalingClient.emitReject(
                callId = current.info.callId,
                toUserId = current.info.remoteUserId,
                fromUserId = currentUserId,
            )
            transitionToEnded(CallState.EndReason.Rejected)
        }
    }

    // Screen sharing stops before the lock is taken, in every state.
    fun hangUp() {
        stopScreenShare()
        synchronized(stateLock) {
            // A ringing call is declined with reject and ends as Rejected. Outgoing, Connecting,
            // Active and Restoring send end and finish as LocalHangup. Idle, Ended and Failed do
            // nothing.
            when (val current = state.value) {
                is CallState.Incoming -> {
                    // Only the ringing and outgoing branches have a 30 s call timeout to cancel;
                    // transitionToEnded cancels all timers anyway.
                    timerManager.cancelCallTimeout()
                    signalingClient.emitReject(
                        callId = current.info.callId,
                        toUserId = current.info.remoteUserId,
                        fromUserId = currentUserId,
                    )
                    transitionToEnded(CallState.EndReason.Rejected)
                }
                is CallState.Outgoing -> {
                    timerManager.cancelCallTimeout()
                    signalingClient.emitEnd(
                        callId = current.info.callId,
                        toUserId = current.info.remoteUserId,
                        fromUserId = currentUserId,
                    )
                    transitionToEnded(CallState.EndReason.LocalHangup)
                }
                is CallState.Connecting -> {
                    signalingClient.emitEnd(
                        callId = current.info.callId,
                        toUserId = current.info.remoteUserId,
                        fromUserId = currentUserId,
                    )
                    transitionToEnded(CallState.EndReason.LocalHangup)
                }
                is CallState.Active -> {
                    signalingClient.emitEnd(
                        callId = current.info.callId,
                        toUserId = current.info.remoteUserId,
                        fromUserId = currentUserId,
                    )
                    transitionToEnded(CallState.EndReason.LocalHangup)
                }
                is CallState.Restoring -> {
                    signalingClient.emitEnd(
                        callId = current.info.callId,
                        toUserId = current.info.remoteUserId,
                        fromUserId = currentUserId,
                    )
                    transitionToEnded(CallState.EndReason.LocalHangup)
                }
                else -> Unit
            }
        }
    }

    // Mute works in every state, so a choice made before connecting is persisted and applied when
    // audio starts.
    fun toggleMute() {
        updateOwnAudio(ownAudio.toggleMute())
    }

    // Deafening is accepted only in an Active call.
    fun toggleSelfDeafen() {
        if (state.value !is CallState.Active) return
        updateOwnAudio(ownAudio.toggleSelfDeafen())
    }

    // The order matters. The new value is stored first, then published, then pushed to the audio
    // manager and session by syncMuteState, then given a sound cue and finally persisted.
    private fun updateOwnAudio(audio: OwnCallAudioState) {
        ownAudio = audio
        _isMuted.value = audio.isMuted
        _isSelfDeafened.value = audio.isSelfDeafened
        syncMuteState()
        soundEvents.audioChanged(audio)
        persistCurrentState()
    }

    // Allowed only in Active, Connecting or Restoring, and turning the camera on needs camera
    // permission. The request goes to the foreground service; isLocalVideoEnabled is not changed
    // here but in setCameraEnabledFromService, from the session's actual camera state.
    fun toggleLocalVideo() {
        val canChange = when (state.value) {
            is CallState.Active, is CallState.Connecting, is CallState.Restoring -> true
            else -> false
        }
        if (!canChange) return
        val enable = !isLocalVideoEnabled.value
        if (enable && !hasCameraPermission()) return
        CallForegroundService.updateCamera(appContext, enable)
    }

    // Calls completed() at once when there is no session or the call is not Active or Connecting.
    // Restoring counts here for toggleLocalVideo but not for this path.
    internal fun setCameraEnabledFromService(enabled: Boolean, completed: () -> Unit) {
        val session = liveKitSession
        val converging = when (state.value) {
            is CallState.Active, is CallState.Connecting -> true
            else -> false
        }
        if (session == null || !converging) {
            completed()
            return
        }
        scope.launch {
            setCameraEnabledFromService(session, enabled, completed)
        }
    }


    fun switchCamera() {
        liveKitSession?.switchCamera()
    }

    // The route is persisted only when the audio manager accepts it; otherwise a short toast
    // reports the failure.
    fun selectAudioRoute(routeId: String) {
        if (audioManager.selectRoute(routeId)) {
            persistCurrentState()
        } else {
            Toast.makeText(appContext, appContext.getString(R.string.call_route_failed), Toast.LENGTH_SHORT).show()
        }
    }

    // Returns a request id from the session, or null when the call is not Active or no session
    // exists.
    fun requestScreenSharePermission(profile: ScreenShareProfile = ScreenShareProfile()): String? {
        if (state.value !is CallState.Active) return null
        return liveKitSession?.requestScreenSharePermission(profile)
    }

    // Captures the session as it is now. If it is still current, the full stopScreenShare also
    // resets the controller flows; if a newer session has replaced it, only the old session is
    // stopped, so the newer session's share state is left alone.
    internal fun screenShareStopCallback(): () -> Unit {
        val session = liveKitSession
        return {
            if (liveKitSession === session) {
                stopScreenShare()
            } else {
                session?.stopScreenShare()
            }
        }
    }

    internal val currentScreenSharePhase: ScreenSharePhase
        get() = liveKitSession?.screenSharePhase?.value ?: ScreenSharePhase.Idle

    fun awaitsScreenSharePermission(requestId: String): Boolean =
        state.value is CallState.Active &&
            liveKitSession?.awaitsScreenSharePermission(requestId) == true

    fun cancelScreenSharePermission(requestId: String) {
        liveKitSession?.cancelScreenSharePermission(requestId)
    }

    // Any result other than RESULT_OK cancels the waiting permission request. Without a session
    // the result is dropped.
    fun startScreenShare(requestId: String, resultCode: Int, data: Intent) {
        if (resultCode != android.app.Activity.RESULT_OK) {
            cancelScreenSharePermission(requestId)
            return
        }
        val session = liveKitSession ?: return
        scope.launch {
            startScreenShareRequest(session, requestId, data)
        }
    }

    // If starting fails, the permission request is cancelled so the session does not keep waiting
    // for it; the failure is only logged.
    private suspend fun startScreenShareRequest(
        session: LiveKitSession,
        requestId: String,
        data: Intent,
    ) {
        try {
            session.startScreenShare(requestId, data)
        } catch (e: Exception) {
            session.cancelScreenSharePermission(requestId)
            Log.w("CallController", "startScreenShare failed", e)
        }
    }

    fun stopScreenShare() {
        _isScreenShareEnabled.value = false
        _screenSharePhase.value = ScreenSharePhase.Idle
        liveKitSession?.stopScreenShare()
    }

    // With no session the flag simply flips, and publishMicrophoneWithNoise uses it later at
    // setup. With a session the flag changes only after the session applies the change, and taps
    // made meanwhile are ignored.
    fun toggleNoiseSuppression() {
        if (noiseSuppressionChangeInProgress) return
        val next = !isNoiseSuppressed.value
        val session = liveKitSession
        if (session == null) {
            _isNoiseSuppressed.value = next
            return
        }
        noiseSuppressionChangeInProgress = true
        scope.launch {
            toggleNoiseSuppressionFor(session, next)
        }
    }

    fun requestCallSession() {
        signalingClient.emitGetCallSession()
    }

    // Tears everything down at once and goes straight to Idle, with no Ended phase and no history
    // entry. It invalidates any running policy check, sends reject for a ringing call or end for
    // any other live call, and cancels event collection, so the controller stops reacting to
    // signaling.
    fun cancel() {
        synchronized(stateLock) {
            policyGeneration += 1
            pendingPolicyJob?.cancel()
            pendingPolicyJob = null
            currentCallInfo()?.let { info ->
                if (state.value is CallState.Incoming) {
                    signalingClient.emitReject(
                        callId = info.callId,
                        toUserId = info.remoteUserId,
                        fromUserId = currentUserId,
                    )
                } else {
                    signalingClient.emitEnd(
                        callId = info.callId,
                        toUserId = info.remoteUserId,
                        fromUserId = currentUserId,
                    )
                }
                clearIncomingNotification(info.callId)
            }
            soundEvents.reset()
            eventJob?.cancel()
            timerManager.cancelAll()
            releaseLiveKit()
            stopAudio()
            proximityManager.release()
            telecomManager?.onCallEnded(DisconnectCause.LOCAL)
            stopForegroundService()
            resetControls()
            persistedCallStore.clearSnapshot()
            persistedCallStore.clearPendingAction()
            _state.value = CallState.Idle
            eventJob = null
        }
    }

    // Runs a stored action, such as one taken from a notification, only when it belongs to the
    // current call. Open is just consumed. Answer needs microphone permission and a ringing call;
    // otherwise it stays stored and only the flag is refreshed. Reject and End are cleared through
    // rejectCall's match check or transitionToEnded's persistence cleanup.
    fun flushPendingAction() {
        val pending = persistedCallStore.readPendingAction() ?: return
        val currentState = state.value
        if (pending.callId != currentCallId()) return
        when (pending.action) {
            PendingCallActionKind.Open -> {
                persistedCallStore.clearPendingAction()
                refreshPendingActionState()
            }
            PendingCallActionKind.Answer -> {
                if (hasRecordAudioPermission() && currentState is CallState.Incoming) {
                    answerCall()
                } else {
                    refreshPendingActionState()
                }
            }
            PendingCallActionKind.Reject -> {
                if (currentState is CallState.Incoming) rejectCall()
            }
            PendingCallActionKind.End -> {
                when (currentState) {
                    is CallState.Active, is CallState.Connecting, is CallState.Restoring, is CallState.Outgoing -> hangUp()
                    else -> Unit
                }
            }
        }
    }

    // Incoming and Outgoing snapshots are discarded because ringing cannot resume after a restart,
    // and unrestorable ones are discarded too. Otherwise the audio and camera wishes are restored
    // and the call enters Restoring. The session is reconnected only when the server confirms the
    // call is "active"; if nothing arrives, the 20 s timeout fails it.
    private fun bootstrapFromPersistence() {
        val snapshot = persistedCallStore.readSnapshot() ?: return
        if (snapshot.phase == PersistedCallPhase.Incoming || snapshot.phase == PersistedCallPhase.Outgoing) {
            persistedCallStore.clearSnapshot()
            return
        }
        if (!snapshot.isRestorable()) {
            persistedCallStore.clearSnapshot()
            return
        }
        // Deafening always implies mute. For example, a snapshot with isMuted=false and
        // isSelfDeafened=true restores as muted and deafened.
        ownAudio = OwnCallAudioState(
            isMuted = snapshot.isMuted || snapshot.isSelfDeafened,
            isSelfDeafened = snapshot.isSelfDeafened,
            muteBeforeDeafen = snapshot.muteBeforeDeafen,
        )
        _isMuted.value = ownAudio.isMuted
        _isSelfDeafened.value = ownAudio.isSelfDeafened
        _isLocalVideoEnabled.value = snapshot.wantsLocalVideo
        lastKnownStartedAtMs = snapshot.startedAtMs
        val restoringInfo = CallInfo(
            callId = snapshot.callId,
            remoteUserId = snapshot.remoteUserId,
            remoteName = snapshot.remoteName,
            remoteAvatarUrl = snapshot.remoteAvatarUrl,
            callType = snapshot.callType,
            participantRole = snapshot.participantRole,
            roomName = snapshot.roomName,
        )
        _state.value = CallState.Restoring(restoringInfo)
        startForegroundService()
        requestCallSession()
        scheduleConnectionTimeout(restoringInfo)
    }

    // Runs three stages under the lock. Preference, chat or block-list updates make checks run
    // again. Incoming call announcements are held back until the policy allows them. Terminal
    // events are recorded so late checks can be dropped. Every event that is not an incoming
    // announcement then goes on to handleEvent.
    private fun routePolicyEvent(event: RealtimeEvent) = synchronized(stateLock) {
        if (
            event is RealtimeEvent.AccountPreferencesUpdated ||
            event is RealtimeEvent.ChatUpdated ||
            event is RealtimeEvent.BlockedUsersUpdated
        ) {
            // A check that is still running, for a call not shown yet, is dropped, and the call
            // session is requested again so the server announces the call anew and it is checked
            // against the updated policy.
            pendingPolicyCallId?.let {
                policyGeneration += 1
                pendingPolicyJob?.cancel()
                pendingPolicyCallId = null
                requestCallSession()
            }
            (state.value as? CallState.Incoming)?.let { incoming ->
                val callId = incoming.info.callId
                // Bumping the generation makes any earlier check discard its result.
                val generation = ++policyGeneration
                pendingPolicyJob?.cancel()
                pendingPolicyCallId = callId
                pendingPolicyJob = backgroundScope.launch {
                    // A timeout after 8 000 ms or any exception counts as not allowed. Coroutine
                    // cancellation is this same exception type on the JVM, so it is rethrown
                    // instead of being treated as a denial.
                    val allowed = try {
                        // Re-check the ringing call against the updated policy.
                        withTimeoutOrNull(8_000L) {
                            isIncomingCallAllowed(incoming)
                        } == true
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        false
                    }
                    synchronized(stateLock) {
                        // A newer check or a cancel() has bumped the generation, so this result is
                        // stale and is dropped.
                        if (generation != policyGeneration) return@synchronized
                        pendingPolicyCallId = null
                        if (
                            (state.value as? CallState.Incoming)?.info?.callId == callId &&
                            !allowed
                        ) {
                            rejectCall()
                        }
                    }
                }
            }
        }
        // Only CallIncoming, and CallSession in phase "incoming" with non-blank call id and remote
        // user id, go through the policy gate, keyed by the (callId, remoteUserId) pair.
        val incomingPolicy = when (event) {
            is RealtimeEvent.CallIncoming -> event.callId to event.from
            is RealtimeEvent.CallSession -> {
                val callId = event.callId
                val remoteUserId = event.remoteUserId
                if (
                    event.phase == "incoming" &&
                    !callId.isNullOrBlank() &&
                    !remoteUserId.isNullOrBlank()
                ) {
                    callId to remoteUserId
                } else {
                    null
                }
            }
            else -> null
        }
        // The event is not handled now. The check's coroutine calls handleEvent later if the
        // caller is allowed; a denied call only has its notification cleared, and no reject is
        // sent.
        if (incomingPolicy != null) {
            val (callId, remoteUserId) = incomingPolicy
            // Skip calls that already ended before the check or are already current.
            if (callId !in terminalBeforePolicy && currentCallId() != callId) {
                // Only one policy check runs at a time; a new announcement cancels the previous
                // check.
                pendingPolicyJob?.cancel()
                val generation = ++policyGeneration
                pendingPolicyCallId = callId
                pendingPolicyJob = backgroundScope.launch {
                    val allowed = try {
                        withTimeoutOrNull(8_000L) {
                            isCallerAllowed(remoteUserId)
                        } == true
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        false
                    }
                    synchronized(stateLock) {
                        if (
                            generation != policyGeneration ||
                            callId in terminalBeforePolicy
                        ) return@synchronized
                        pendingPolicyCallId = null
                        if (allowed) handleEvent(event) else clearIncomingNotification(callId)
                    }
                }
            }
            // This return keeps the announcement from reaching handleEvent before the policy has
            // answered.
            return@synchronized
        }
        // Events without a call id are charged to the call whose check is running. A CallSession
        // in any phase other than incoming or outgoing, such as "active", also counts as terminal
        // for this bookkeeping.
        val terminalCallId = when (event) {
            is RealtimeEvent.CallEnded -> event.callId ?: pendingPolicyCallId
            is RealtimeEvent.CallRejected -> event.callId ?: pendingPolicyCallId
            is RealtimeEvent.CallAnswered -> event.callId
            is RealtimeEvent.CallError -> event.callId ?: pendingPolicyCallId
            is RealtimeEvent.CallSession ->
                if (event.phase != "incoming" && event.phase != "outgoing") event.callId else null
            else -> null
        }
        if (terminalCallId != null) {
            // Keeps up to 64 ids. Adding a 65th removes the oldest one inserted.
            terminalBeforePolicy += terminalCallId
            // Keep only the 64 most recent terminal call ids.
            while (terminalBeforePolicy.size > 64) {
                terminalBeforePolicy.remove(terminalBeforePolicy.first())
            }
            // A call that ended while its check was still running is abandoned, so it never rings.
            if (pendingPolicyCallId == terminalCallId) {
                policyGeneration += 1
                pendingPolicyJob?.cancel()
                pendingPolicyJob = null
                pendingPolicyCallId = null
            }
        }
        // Terminal and other events still go through the normal state machine.
        handleEvent(event)
    }

    // The main signaling state machine. Every branch checks the event's call id against the
    // current call before changing state.
    private fun handleEvent(event: RealtimeEvent) = synchronized(stateLock) {
        when (event) {
            is RealtimeEvent.Connected -> requestCallSession()

            is RealtimeEvent.CallIncoming -> {
                // Locking again here is reentrant, because handleEvent already holds stateLock.
                synchronized(stateLock) {
                    if (currentCallId() == event.callId) return@synchronized
                    // Any state other than Idle or Restoring counts as busy, including the
                    // three-second Ended or Failed window. A second caller gets an immediate
                    // reject.
                    val busy =
                        state.value !is CallState.Idle &&
                            state.value !is CallState.Restoring
                    if (busy) {
                        signalingClient.emitReject(
                            callId = event.callId,
                            toUserId = event.from,
                            fromUserId = currentUserId,
                        )
                        return@synchronized
                    }
                    // A Restoring call is given up in favour of the new ringing call; the snapshot
                    // is replaced by persistCurrentState below.
                    prepareForNewCall(clearPersistence = false)
                    val callInfo = CallInfo(
                        callId = event.callId,
                        remoteUserId = event.from,
                        remoteName = event.fromName,
                        remoteAvatarUrl = event.fromAvatar,
                        callType = if (event.callType == "video") CallType.Video else CallType.Audio,
                        participantRole = CallParticipantRole.Callee,
                        roomName = event.roomName,
                    )
                    _state.value = CallState.Incoming(callInfo)
                    persistCurrentState()
                    onIncomingPresented(callInfo)
                    refreshPendingActionState()
                    // Applies a stored action right away, such as an Answer tapped before this
                    // event arrived.
                    flushPendingAction()
                    // A ringing call left unanswered for 30 000 ms ends locally as Timeout; no
                    // reject is sent.
                    timerManager.startCallTimeout(30_000L) {
                        val current = state.value as? CallState.Incoming
                        if (current?.info?.callId == callInfo.callId) {
                            transitionToEnded(CallState.EndReason.Timeout)
                        }
                    }
                }
            }

            is RealtimeEvent.CallAnswered -> {
                // Accepted only while Outgoing, for the same call id and from the expected callee.
                val current = state.value as? CallState.Outgoing ?: return@synchronized
                if (event.callId != current.info.callId) return@synchronized
                if (event.from != current.info.remoteUserId) return@synchronized
                timerManager.cancelCallTimeout()
                _state.value = CallState.Connecting(current.info)
                persistCurrentState()
                startForegroundService()
                scheduleConnectionTimeout(current.info)
                // If media was already ready for this setup, participants who joined while the
                // call was Outgoing were ignored by onMediaConnected. Asking the session to report
                // them again lets the call become Active.
                if (
                    mediaReadyGeneration != null &&
                    mediaReadyGeneration == setupGeneration
                ) {
                    liveKitSession?.notifyExistingParticipants()
                }
            }

            is RealtimeEvent.CallRejected -> {
                // An event without a call id applies to whatever call is current.
                if (event.callId != null && event.callId != currentCallId()) return@synchronized
                timerManager.cancelCallTimeout()
                transitionToEnded(CallState.EndReason.Rejected)
            }

            is RealtimeEvent.CallEnded -> {
                if (event.callId != null && event.callId != currentCallId()) return@synchronized
                timerManager.cancelCallTimeout()
                // Maps the server's reason. "no-answer" becomes Timeout; "archived" and
                // "unavailable" become Unavailable; the two elsewhere reasons become
                // HandledElsewhere; "connection-lost" becomes ConnectionLost; anything else
                // becomes RemoteHangup. For example, "answered-elsewhere" gives a silent end with
                // no history entry.
                when (state.value) {
                    is CallState.Incoming,
                    is CallState.Outgoing,
                    is CallState.Connecting,
                    is CallState.Active,
                    is CallState.Restoring,
                    -> transitionToEnded(
                        when (event.reason) {
                            "no-answer" -> CallState.EndReason.Timeout
                            "archived", "unavailable" -> CallState.EndReason.Unavailable
                            "answered-elsewhere", "rejected-elsewhere" -> CallState.EndReason.HandledElsewhere
                            "connection-lost" -> CallState.EndReason.ConnectionLost
                            else -> CallState.EndReason.RemoteHangup
                        },
                    )
                    else -> Unit
                }
            }

            is RealtimeEvent.CallError -> {
                // A server error moves the current call to Failed with the server's message.
                if (event.callId != null && event.callId != currentCallId()) return@synchronized
                timerManager.cancelCallTimeout()
                transitionToFailed(event.message)
            }

            is RealtimeEvent.CallSession -> handleCallSessionEvent(event)

            else -> Unit
        }
    }

    // Reconciles with the server's view of the call. A blank call id means the server knows no
    // call, which ends a Restoring call as ConnectionLost. A missing caller name falls back to the
    // default caller string, and any participantRole other than "callee" is treated as Caller.
    private fun handleCallSessionEvent(event: RealtimeEvent.CallSession) {
        val current = state.value
        val sessionCallId = event.callId
        if (sessionCallId.isNullOrBlank()) {
            if (current is CallState.Restoring) {
                transitionToEnded(CallState.EndReason.ConnectionLost)
            }
            return
        }
        val callId = event.callId ?: return
        val remoteUserId = event.remoteUserId ?: return
        val callInfo = CallInfo(
            callId = callId,
            remoteUserId = remoteUserId,
            remoteName = event.remoteUserName ?: appContext.getString(R.string.call_notification_default_caller),
            remoteAvatarUrl = event.remoteUserAvatar,
            callType = if (event.callType == "video") CallType.Video else CallType.Audio,
            participantRole = if (event.participantRole == "callee") CallParticipantRole.Callee else CallParticipantRole.Caller,
            roomName = event.roomName,
        )
        when (event.phase) {
            "incoming" -> {
                // Re-presents a ringing call only if this call is not already tracked in a live
                // state; otherwise the event is a duplicate and is ignored.
                timerManager.cancelConnectionTimeout()
                if (
                    currentCallId() == event.callId &&
                    (
                        current is CallState.Incoming ||
                            current is CallState.Outgoing ||
                            current is CallState.Connecting ||
                            current is CallState.Active ||
                            current is CallState.Restoring
                    )
                ) return
                prepareForNewCall(clearPersistence = false)
                lastKnownStartedAtMs = null
                _state.value = CallState.Incoming(callInfo)
                persistCurrentState()
                onIncomingPresented(callInfo)
                timerManager.startCallTimeout(30_000L) {
                    val next = state.value as? CallState.Incoming
                    if (next?.info?.callId == callInfo.callId) {
                        transitionToEnded(CallState.EndReason.Timeout)
                    }
                }
                refreshPendingActionState()
                flushPendingAction()
            }

            "outgoing" -> {
                // Taken only when there is no current call, or while Restoring. Only the state
                // changes here; no LiveKit setup starts for this Outgoing call.
                if (currentCallId() != null && current !is CallState.Restoring) return
                timerManager.cancelConnectionTimeout()
                prepareForNewCall(clearPersistence = false)
                lastKnownStartedAtMs = null
                _state.value = CallState.Outgoing(callInfo)
                persistCurrentState()
            }

            "active" -> {
                // Reconnects only a Restoring call with the same id when no setup is running and
                // no session exists, so repeated "active" replies start one restore. The server's
                // start time wins over the persisted one when present.
                if (current is CallState.Restoring && setupJob?.isActive != true && liveKitSession == null && callId == currentCallId()) {
                    lastKnownStartedAtMs = event.startedAtMs ?: lastKnownStartedAtMs
                    restoreSession(callInfo)
                }
            }
        }
    }

    // A setup stays current only while both its generation and its call id match.
    private fun isCurrentSetup(
        info: CallInfo,
        generation: Long,
    ): Boolean = synchronized(stateLock) {
        setupGeneration == generation && currentCallId() == info.callId
    }

    // Does nothing if the call is no longer current. releaseLiveKit bumps setupGeneration before
    // the value is captured, so the new setup owns the fresh number. For example, generation 7
    // becomes 8 after the release and 8 is captured.
    private fun launchCallSetup(
        info: CallInfo,
        enableLocalVideo: Boolean,
        errorMessage: Int,
        initiate: suspend () -> Unit = {},
        ready: (LiveKitSession) -> Unit,
    ) = synchronized(stateLock) {
        if (currentCallId() != info.callId) return@synchronized
        releaseLiveKit()
        val generation = setupGeneration
        // Started lazily so setupJob is assigned before the coroutine runs.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            launchCallSetupJob(initiate, enableLocalVideo, info, generation, ready, errorMessage)
        }
        setupJob = job
        // Starting only after setupJob is assigned means a fast failure or cancel sees the right
        // job.
        job.start()
    }

    // Builds a session whose callbacks all carry info and generation, so a replaced session's
    // events do nothing. The grace callback ends an Active call as ConnectionLost if the remote
    // user is still absent from the media state when the grace runs out.
    private fun createLiveKitSession(
        info: CallInfo,
        generation: Long,
    ): LiveKitSession {
        val room = createCallRoom(appContext)
        val grace = CallPeerReconnectGrace(scope) {
            synchronized(stateLock) {
                if (
                    isCurrentSetup(info, generation) &&
                    state.value is CallState.Active &&
                    liveKitSession?.mediaState?.value?.remote?.containsKey(
                        info.remoteUserId,
                    ) == false
                ) {
                    Log.w(
                        "CallController",
                        "Remote media did not return within reconnect grace",
                    )
                    signalingClient.emitEnd(
                        callId = info.callId,
                        toUserId = info.remoteUserId,
                        fromUserId = currentUserId,
                    )
                    transitionToEnded(CallState.EndReason.ConnectionLost)
                }
            }
        }
        // Stored so releaseLiveKit can close it with the session.
        peerReconnectGrace = grace
        return LiveKitSession(
            room = room,
            scope = scope,
            onParticipantConnected = { _ ->
                scope.launch {
                    markConnectedIfReady(info, generation, grace)
                }
            },
            onParticipantDisconnected = { identity ->
                scope.launch {
                    handleRemoteMediaLeft(identity, info, generation, grace)
                }
            },
            onDisconnected = {
                scope.launch {
                    endLostConnection(info, generation)
                }
            },
            onScreenSharePhaseChanged = { phase ->
                if (isCurrentSetup(info, generation)) soundEvents.screenChanged(phase)
            },
        )
    }

    // Restore skips the initiate step. The camera comes back only if it was wanted before, the
    // call is video and permission is granted.
    private fun restoreSession(info: CallInfo) {
        launchCallSetup(
            info = info,
            enableLocalVideo = isLocalVideoEnabled.value &&
                info.callType == CallType.Video &&
                hasCameraPermission(),
            errorMessage = R.string.call_error_restore,
            ready = { session -> session.notifyExistingParticipants() },
        )
    }

    private fun startAudio(callType: CallType) {
        audioManager.startCall(callType)
        syncMuteState()
    }

    private fun stopAudio() {
        audioManager.endCall()
    }

    private fun startForegroundService() {
        CallForegroundService.start(appContext)
    }

    private fun stopForegroundService() {
        CallForegroundService.stop(appContext)
    }

    // Promotes the call to Active. It does nothing for another call or when already Active, and a
    // caller still Outgoing waits for CallAnswered, because joining the room alone does not mean
    // the callee answered.
    private fun onMediaConnected(info: CallInfo) = synchronized(stateLock) {
        if (currentCallInfo()?.callId != info.callId) return@synchronized
        if (state.value is CallState.Active) return@synchronized

        if (
            info.participantRole == CallParticipantRole.Caller &&
            state.value is CallState.Outgoing
        ) {
            return@synchronized
        }

        timerManager.cancelConnectionTimeout()

        // Reuses a known start time so a restored call keeps its duration. For example, a snapshot
        // start 40 s ago keeps showing 40 s instead of restarting at zero.
        val startedAtMs = currentStartedAtMs() ?: System.currentTimeMillis()
        lastKnownStartedAtMs = startedAtMs
        _state.value = CallState.Active(
            info = info,
            startedAtMs = startedAtMs,
        )
        // Refresh the persisted snapshot every five seconds while the call is active.
        snapshotHeartbeat?.cancel()
        // Loops until releaseLiveKit or a new activation cancels it, and writes only while this
        // call is still Active.
        snapshotHeartbeat = scope.launch {
            while (true) {
                delay(5_000)
                synchronized(stateLock) {
                    if ((state.value as? CallState.Active)?.info?.callId == info.callId) {
                        persistCurrentState()
                    }
                }
            }
        }
        // Proximity handling is acquired for audio calls only; telecom is told this call is
        // active.
        startAudio(info.callType)
        soundEvents.activate(
            group = false,
            audio = ownAudio,
            camera = isLocalVideoEnabled.value,
            restored = false,
        )
        if (info.callType == CallType.Audio) proximityManager.acquire()
        telecomManager?.onCallBecameActive(info.callId)
        startForegroundService()
        persistCurrentState()
    }

    // Does nothing when there is no current call. HandledElsewhere and Unavailable are silent: no
    // end cue and no history entry. The teardown runs before the state changes, and scheduleReset
    // returns to Idle three seconds later.
    private fun transitionToEnded(reason: CallState.EndReason) = synchronized(stateLock) {
        val endingCallId = currentCallId() ?: return@synchronized
        val silent =
            reason == CallState.EndReason.HandledElsewhere ||
                reason == CallState.EndReason.Unavailable
        val endCue = if (silent) {
            soundEvents.reset()
            null
        } else {
            soundEvents.finish() ?: CallCue.Ended
        }
        // Logged before the state changes, because logCompletedCall reads currentCallInfo.
        if (!silent) logCompletedCall(reason)
        timerManager.cancelAll()
        audioManager.endCall(endCue)
        proximityManager.release()
        // Maps the end reason to a telecom disconnect cause; Timeout, HandledElsewhere and
        // Unavailable all map to CANCELED.
        telecomManager?.onCallEnded(
            when (reason) {
                CallState.EndReason.LocalHangup -> DisconnectCause.LOCAL
                CallState.EndReason.RemoteHangup -> DisconnectCause.REMOTE
                CallState.EndReason.Rejected -> DisconnectCause.REJECTED
                CallState.EndReason.Timeout,
                CallState.EndReason.HandledElsewhere,
                CallState.EndReason.Unavailable -> DisconnectCause.CANCELED
                CallState.EndReason.ConnectionLost -> DisconnectCause.ERROR
            },
        )
        stopForegroundService()
        releaseLiveKit()
        clearIncomingNotification(endingCallId)
        clearPersistenceForCall(endingCallId)
        _state.value = CallState.Ended(reason)
        scheduleReset()
    }

    // The same teardown as transitionToEnded, but always logged, with an end cue only if
    // soundEvents.finish provides one and telecom told ERROR.
    private fun transitionToFailed(reason: String) = synchronized(stateLock) {
        if (currentCallId() == null) return@synchronized
        val endCue = soundEvents.finish()
        val endingCallId = currentCallId()
        logFailedCall()
        timerManager.cancelAll()
        audioManager.endCall(endCue)
        proximityManager.release()
        telecomManager?.onCallEnded(DisconnectCause.ERROR)
        stopForegroundService()
        releaseLiveKit()
        endingCallId?.let(::clearIncomingNotification)
        clearPersistenceForCall(endingCallId)
        _state.value = CallState.Failed(reason)
        scheduleReset()
    }

    // The snapshot is always cleared, but a pending action is cleared only when it belongs to the
    // ending call, so an action stored for another call survives.
    private fun clearPersistenceForCall(callId: String?) {
        persistedCallStore.clearSnapshot()
        callId?.let {
            val pending = persistedCallStore.readPendingAction()
            if (pending?.callId == it) {
                persistedCallStore.clearPendingAction()
            }
        }
    }

    // Returns to Idle after 3 000 ms only if no releaseLiveKit ran meanwhile and the call is still
    // Ended or Failed. For example, a new incoming call two seconds later bumps the generation, so
    // this reset skips.
    private fun scheduleReset() {
        val generation = setupGeneration
        scope.launch {
            kotlinx.coroutines.delay(3_000)
            synchronized(stateLock) {
                if (
                    setupGeneration == generation &&
                    (state.value is CallState.Ended || state.value is CallState.Failed)
                ) {
                    resetControls()
                    persistedCallStore.clearSnapshot()
                    persistedCallStore.clearPendingAction()
                    _state.value = CallState.Idle
                }
            }
        }
    }

    fun setScreenShareViewing(identity: String, publicationSid: String, viewing: Boolean) {
        liveKitSession?.setScreenShareViewing(identity, publicationSid, viewing)
    }

    fun setRemotePublicationSubscribed(
        identity: String,
        publicationSid: String,
        subscribed: Boolean,
    ): Boolean = liveKitSession?.setSubscribed(identity, publicationSid, subscribed) == true

    // Ignored unless the call is Active and the identity is present in the mirrored remote media.
    fun setRemoteAudioSettings(key: RemoteAudioKey, level: CallAudioLevel) {
        if (
            state.value is CallState.Active &&
            key.identity in mediaState.value.remote
        ) {
            liveKitSession?.setRemoteAudioSettings(key, level)
        }
    }

    fun setOutgoingScreenAudio(level: CallAudioLevel) {
        if (state.value is CallState.Active) liveKitSession?.setOutgoingScreenAudio(level)
    }

    // Diagnostics are copied synchronously first, so the UI never shows the previous session's
    // values before the collector runs.
    private fun startMirroringMediaState(session: LiveKitSession) {
        diagnosticsJob?.cancel()
        _diagnostics.value = session.diagnostics.value
        diagnosticsJob = scope.launch { mirrorDiagnostics(session) }
        screenViewingJob?.cancel()
        screenViewingJob = scope.launch { mirrorPausedScreenShares(session) }
        listeningStateJob?.cancel()
        listeningStateJob = scope.launch { mirrorListeningState(session) }
        screenShareStateJob?.cancel()
        screenShareStateJob = scope.launch { mirrorScreenSharePhase(session) }
        mediaStateMirrorJob?.cancel()
        mediaStateMirrorJob = scope.launch { mirrorMediaState(session) }
    }

    // Invalidates everything tied to the current session and puts each mirrored flow back to its
    // default.
    private fun releaseLiveKit() {
        synchronized(stateLock) {
            peerReconnectGrace?.close()
            peerReconnectGrace = null
            snapshotHeartbeat?.cancel()
            snapshotHeartbeat = null
            // The bump makes every callback and setup coroutine that captured the old generation
            // give up.
            setupGeneration += 1
            mediaReadyGeneration = null
            setupJob?.cancel()
            setupJob = null
            diagnosticsJob?.cancel()
            diagnosticsJob = null
            _diagnostics.value = CallDiagnosticsState()
            listeningStateJob?.cancel()
            listeningStateJob = null
            _listeningState.value = CallListeningState()
            screenViewingJob?.cancel()
            screenViewingJob = null
            _pausedScreenShares.value = emptyMap()
            // Called while liveKitSession is still set, so the session itself also stops sharing.
            stopScreenShare()
            screenShareStateJob?.cancel()
            screenShareStateJob = null
            mediaStateMirrorJob?.cancel()
            mediaStateMirrorJob = null
            // Mirror jobs are already cancelled, so disconnect events cannot write stale state
            // after this point.
            liveKitSession?.disconnect()
            liveKitSession = null
            _mediaState.value = CallMediaState()
            _localVideoTrack.value = null
            _remoteVideoTrack.value = null
        }
    }

    // After 20 000 ms, a call for the same id that is still Connecting or Restoring sends end and
    // fails with the connection error string; an Active call is not affected.
    private fun scheduleConnectionTimeout(info: CallInfo) {
        timerManager.scheduleConnectionTimeout(
            callId = info.callId,
            delayMs = 20_000L,
        ) { timeoutCallId ->
            synchronized(stateLock) {
                if (currentCallInfo()?.callId != timeoutCallId) return@scheduleConnectionTimeout
                val active = state.value
                if (active is CallState.Connecting || active is CallState.Restoring) {
                    signalingClient.emitEnd(
                        callId = info.callId,
                        toUserId = info.remoteUserId,
                        fromUserId = currentUserId,
                    )
                    val error = appContext.getString(R.string.call_error_connect)
                    transitionToFailed(error)
                }
            }
        }
    }

    // Active calls use their own start time; other states fall back to the last known value.
    private fun currentStartedAtMs(): Long? = when (val current = state.value) {
        is CallState.Active -> current.startedAtMs
        else -> lastKnownStartedAtMs
    }

    // clearPersistence is false when the server announced the call, since the caller writes a
    // fresh snapshot right away.
    private fun prepareForNewCall(clearPersistence: Boolean) {
        soundEvents.reset()
        timerManager.cancelAll()
        releaseLiveKit()
        stopAudio()
        stopForegroundService()
        resetControls()
        if (clearPersistence) persistedCallStore.clearSnapshot()
    }

    // Puts every control back to its default, with noise suppression on and everything else off,
    // and unmutes the audio manager.
    private fun resetControls() {
        presentation.view = CallVideoViewState()
        ownAudio = OwnCallAudioState()
        _isSelfDeafened.value = false
        _isMuted.value = false
        _isLocalVideoEnabled.value = false
        _isNoiseSuppressed.value = true
        _isScreenShareEnabled.value = false
        lastKnownStartedAtMs = null
        audioManager.setMuted(false)
        refreshPendingActionState()
    }

    private fun currentCallId(): String? = currentCallInfo()?.callId

    // Ended, Failed and Idle have no current call and return null.
    private fun currentCallInfo(): CallInfo? = when (val current = state.value) {
        is CallState.Restoring -> current.info
        is CallState.Incoming -> current.info
        is CallState.Outgoing -> current.info
        is CallState.Connecting -> current.info
        is CallState.Active -> current.info
        else -> null
    }

    // Writes nothing without a live call. The start time is saved only for Active, Connecting and
    // Restoring, and lastKnownStartedAtMs is overwritten too, so Incoming and Outgoing set it to
    // null.
    private fun persistCurrentState() {
        val info = currentCallInfo() ?: return
        val phase = when (state.value) {
            is CallState.Incoming -> PersistedCallPhase.Incoming
            is CallState.Outgoing -> PersistedCallPhase.Outgoing
            is CallState.Connecting -> PersistedCallPhase.Connecting
            is CallState.Active -> PersistedCallPhase.Active
            is CallState.Restoring -> PersistedCallPhase.Restoring
            else -> return
        }
        val startedAtMs: Long? = when (val current = state.value) {
            is CallState.Active -> current.startedAtMs
            is CallState.Connecting, is CallState.Restoring -> currentStartedAtMs()
            else -> null
        }
        lastKnownStartedAtMs = startedAtMs
        persistedCallStore.writeSnapshot(
            PersistedCallSnapshot(
                callId = info.callId,
                remoteUserId = info.remoteUserId,
                remoteName = info.remoteName,
                remoteAvatarUrl = info.remoteAvatarUrl,
                callType = info.callType,
                participantRole = info.participantRole,
                phase = phase,
                startedAtMs = startedAtMs,
                isMuted = ownAudio.isMuted,
                wantsLocalVideo = isLocalVideoEnabled.value,
                roomName = info.roomName,
                isSelfDeafened = ownAudio.isSelfDeafened,
                muteBeforeDeafen = ownAudio.muteBeforeDeafen,
            ),
        )
    }

    private fun refreshPendingActionState() {
        _pendingAutoAnswerCallId.value = persistedCallStore.readPendingAction()
            ?.takeIf { it.action == PendingCallActionKind.Answer }
            ?.callId
    }

    private fun clearPendingActionIfMatches(callId: String, kind: PendingCallActionKind) {
        val pending = persistedCallStore.readPendingAction()
        if (pending != null && pending.callId == callId && pending.action == kind) {
            persistedCallStore.clearPendingAction()
            refreshPendingActionState()
        }
    }

    // Both the callback and the system notification are cleared; the notification id comes from
    // the shared contract for that call id.
    private fun clearIncomingNotification(callId: String) {
        onIncomingCleared(callId)
        notificationManager.cancel(CallNotificationContract.incomingNotificationId(callId))
    }

    // The audio manager receives only the mute flag; the session also gets deafen and the
    // manager's current interruption state.
    private fun syncMuteState() {
        audioManager.setMuted(isMuted.value)
        liveKitSession?.setAudioState(ownAudio.isMuted, ownAudio.isSelfDeafened, audioManager.interrupted)
    }

    @Suppress("UNUSED_PARAMETER")
    private fun handleAudioInterruptionChanged(interrupted: Boolean) {
        syncMuteState()
    }

    // Looked up on every access instead of being cached.
    private val notificationManager: NotificationManager
        get() = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private fun hasRecordAudioPermission(): Boolean =
        ContextCompat.checkSelfPermission(appContext, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED

    private fun hasCameraPermission(): Boolean =
        ContextCompat.checkSelfPermission(appContext, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED

    // A call counts as missed only for the callee, when it never connected, and when it ended by
    // Timeout, RemoteHangup or ConnectionLost. For example, ringing out after 30 s with no start
    // time is missed, while a local reject is not.
    private fun logCompletedCall(reason: CallState.EndReason) {
        val info = currentCallInfo() ?: return
        val startedAtMs = currentStartedAtMs()
        val wasConnected = startedAtMs != null
        writeCallLog(
            info,
            startedAtMs,
            missed = info.participantRole == CallParticipantRole.Callee &&
                !wasConnected &&
                (
                    reason == CallState.EndReason.Timeout ||
                        reason == CallState.EndReason.RemoteHangup ||
                        reason == CallState.EndReason.ConnectionLost
                ),
        )
    }

    // For failures, any callee call that never connected is logged as missed.
    private fun logFailedCall() {
        val info = currentCallInfo() ?: return
        val startedAtMs = currentStartedAtMs()
        writeCallLog(
            info,
            startedAtMs,
            missed = info.participantRole == CallParticipantRole.Callee && startedAtMs == null,
        )
    }

    // The duration is now minus the start time, clamped to zero or more, and is null when the call
    // never connected.
    private fun writeCallLog(info: CallInfo, startedAtMs: Long?, missed: Boolean) {
        val now = System.currentTimeMillis()
        val durationMs = startedAtMs?.let { (now - it).coerceAtLeast(0L) }
        val direction = when (info.participantRole) {
            CallParticipantRole.Caller -> CallLogDirection.Outgoing
            CallParticipantRole.Callee -> CallLogDirection.Incoming
        }
        val type = when (info.callType) {
            CallType.Video -> CallLogType.Video
            CallType.Audio -> CallLogType.Audio
        }
        val yesterdayLabel = appContext.getString(R.string.call_history_timestamp_yesterday)
        // The timestamp is formatted relative to the same now, so the entry reads as current.
        val timestamp = formatCallTimestamp(now, now, yesterdayTemplate = yesterdayLabel)
        // Durations under one second are not shown.
        val duration = durationMs?.takeIf { it >= 1_000L }?.let(::formatCallDuration)
        callHistoryStore.addEntry(
            CallLogEntry(
                info.callId,
                info.remoteUserId,
                info.remoteName,
                type,
                direction,
                timestamp,
                duration,
                missed,
                info.remoteAvatarUrl,
            ),
        )
    }

    private suspend fun collectRealtimeEvents(realtimeEvents: SharedFlow<RealtimeEvent>) {
        try {
            // A failure while collecting ends collection for good; it is logged and never
            // restarted.
            realtimeEvents.collect(RoutePolicyCollector())
        } catch (exception: Exception) {
            Log.e("CallController", "Event collection failed, signaling stopped", exception)
        }
    }

    private inner class RoutePolicyCollector : FlowCollector<RealtimeEvent> {
        override suspend fun emit(value: RealtimeEvent) {
            routePolicyEvent(value)
        }
    }

    /**
     * Runs the call setup pipeline for [info]. A failure ends or fails the call only while this
     * setup (identified by [generation]) is still the current one.
     */
    private suspend fun CoroutineScope.launchCallSetupJob(
        initiate: suspend () -> Unit,
        enableLocalVideo: Boolean,
        info: CallInfo,
        generation: Long,
        ready: (LiveKitSession) -> Unit,
        errorMessage: Int,
    ) {
        try {
            // Each step is passed as a lambda. initiate sends signaling, fetchCredentials gets a
            // room token, attachSession installs the session and starts audio and mirroring, the
            // publish steps add microphone and optional camera, ready marks media usable, and
            // disconnect cleans up.
            runCallSetup(
                isCurrent = { isCurrentSetup(info, generation) },
                initiate = initiate,
                fetchCredentials = { fetchCallCredentials(info) },
                createSession = { createLiveKitSession(info, generation) },
                attachSession = { session ->
                    synchronized(stateLock) {
                        // error() throws IllegalStateException. The catch below then finds the
                        // setup superseded and returns without ending the call.
                        if (!isCurrentSetup(info, generation)) error("Call setup superseded")
                        liveKitSession = session
                        startForegroundService()
                        startAudio(info.callType)
                        syncMuteState()
                        startMirroringMediaState(session)
                    }
                },
                connect = { session, credentials -> connectSession(session, credentials) },
                publishMicrophone = { session -> publishMicrophoneWithNoise(session) },
                publishCamera = if (enableLocalVideo) ({ session -> publishCameraOn(session) }) else null,
                ready = { session ->
                    synchronized(stateLock) {
                        if (!isCurrentSetup(info, generation)) error("Call setup superseded")
                        // Recording the generation lets later participant events and CallAnswered
                        // know this setup's media is ready.
                        mediaReadyGeneration = generation
                        syncMuteState()
                        ready(session)
                    }
                },
                disconnect = { it.disconnect() },
            )
        } catch (e: Throwable) {
            // Catching Throwable also catches cancellation (and the SDK's errors, such as a native
            // library that fails to load); this rethrows it if the job was cancelled, so
            // cancellation never ends or fails the call.
            coroutineContext.ensureActive()
            synchronized(stateLock) {
                // Failures of a superseded setup are dropped, because a newer setup or terminal
                // transition already owns the call.
                if (!isCurrentSetup(info, generation)) return
                // The answer was no longer possible. "answered-elsewhere" ends as HandledElsewhere
                // and any other reason as Unavailable, both silent and without sending end.
                if (e is CallAnswerUnavailableException) {
                    transitionToEnded(
                        reason =
                            if (e.reason == "answered-elsewhere") {
                                CallState.EndReason.HandledElsewhere
                            } else {
                                CallState.EndReason.Unavailable
                            },
                    )
                } else {
                    // Any other failure sends end to the peer and fails with the caller's message
                    // template, filled with the exception message or an empty string.
                    Log.e("CallController", "Call setup failed", e)
                    signalingClient.emitEnd(info.callId, info.remoteUserId, currentUserId)
                    transitionToFailed(appContext.getString(errorMessage, e.message ?: ""))
                }
            }
        }
    }

    // Without a room name it falls back to "call-" plus the id, the same form initiateCall uses.
    private suspend fun fetchCallCredentials(info: CallInfo): LiveKitCredentials = fetchLiveKitToken(
        apiBaseUrl,
        authToken,
        info.roomName ?: "call-${info.callId}",
    )

    private suspend fun connectSession(session: LiveKitSession, credentials: LiveKitCredentials) {
        session.connect(credentials.url, credentials.token)
    }

    private suspend fun publishMicrophoneWithNoise(session: LiveKitSession) {
        session.publishMicrophone(_isNoiseSuppressed.value)
    }

    private suspend fun publishCameraOn(session: LiveKitSession) {
        session.publishCamera(true)
    }

    // Any participant join resets the reconnect grace. The call becomes Active only once this
    // setup's ready step has run.
    private fun markConnectedIfReady(
        info: CallInfo,
        generation: Long,
        peerReconnectGrace: CallPeerReconnectGrace,
    ) {
        synchronized(stateLock) {
            if (!isCurrentSetup(info, generation)) return@synchronized
            peerReconnectGrace.connected()
            mediaReadyGeneration?.takeIf { it == generation }?.let {
                if (_state.value !is CallState.Active) {
                    onMediaConnected(info)
                }
            }
        }
    }

    // Reacts only to the expected remote user, in the current setup, while Active. It asks the
    // server for the call session and starts the grace period instead of ending the call at once.
    private fun handleRemoteMediaLeft(
        identity: String,
        info: CallInfo,
        generation: Long,
        peerReconnectGrace: CallPeerReconnectGrace,
    ) {
        synchronized(stateLock) {
            if (identity != info.remoteUserId ||
                !isCurrentSetup(info, generation) ||
                _state.value !is CallState.Active
            ) return@synchronized

            Log.w("CallController", "Remote media left; waiting for reconnect or terminal signaling")

            requestCallSession()
            peerReconnectGrace.disconnected()
        }
    }

    /**
     * Ends the call as lost, provided this setup is still the current one. The check runs
     * under the state lock.
     */
    private fun endLostConnection(info: CallInfo, generation: Long) {
        synchronized(stateLock) {
            if (!isCurrentSetup(info, generation)) return@synchronized
            // Only Outgoing, Active and Connecting end here, with end sent to the peer; Restoring
            // relies on its connection timeout instead.
            when (_state.value) {
                is CallState.Outgoing, is CallState.Active, is CallState.Connecting -> {
                    signalingClient.emitEnd(info.callId, info.remoteUserId, currentUserId)
                    transitionToEnded(CallState.EndReason.ConnectionLost)
                }
                else -> Unit
            }
        }
    }

    // Unlike endLostConnection, no end is sent to the peer and the setup generation is not
    // checked.
    internal fun endOnConnectionLost() {
        when (_state.value) {
            is CallState.Active,
            is CallState.Connecting -> transitionToEnded(CallState.EndReason.ConnectionLost)
            else -> Unit
        }
    }

    internal fun hangUpIfActive() {
        if (_state.value is CallState.Active) hangUp()
    }

    private suspend fun isCallerAllowed(caller: String) = incomingCallAllowed(caller)

    /**
     * Asks the incoming-call policy whether the caller of [presented] may ring this device.
     */
    private suspend fun isIncomingCallAllowed(presented: CallState.Incoming) =
        incomingCallAllowed(
            presented.info.remoteUserId,
        )

    internal fun notifyMediaConnected(info: CallInfo) {
        onMediaConnected(info)
    }

    internal fun setRemoteVideoTrack(track: VideoTrack) {
        _remoteVideoTrack.value = track
    }

    /**
     * Turns the camera on [session] on or off and mirrors the result into the controller while
     * [session] is still the active one. Failures are logged; [completed] always runs.
     */
    private suspend fun setCameraEnabledFromService(session: LiveKitSession, enabled: Boolean, completed: () -> Unit) {
        // The outer finally guarantees completed() runs even when the inner step returns early
        // after a failure.
        try {
            try {
                session.setVideoEnabled(enabled)
            } catch (e: Exception) {
                Log.w("CallController", "toggleLocalVideo failed", e)
                return
            }
            try {
                // Skipped when the session was replaced while setVideoEnabled ran.
                if (liveKitSession === session) {
                    // The flag comes from the session's real camera state, not from the requested
                    // value, so an enable that did not take effect shows false.
                    val localEnabled = session.mediaState.value.local?.isEnabled(CallMediaSource.Camera) == true
                    _isLocalVideoEnabled.value = localEnabled
                    soundEvents.cameraChanged(localEnabled)
                    if (localEnabled) {
                        // Proximity handling is acquired only for audio calls in onMediaConnected
                        // and is released once the camera is on.
                        proximityManager.release()
                    }
                    persistCurrentState()
                }
            } catch (e: Exception) {
                Log.w("CallController", "toggleLocalVideo failed", e)
            }
        } finally {
            completed()
        }
    }

    // Applies noise suppression on the session and publishes the new value only
    // while that session is still current; the in-progress flag is always cleared.
    private suspend fun toggleNoiseSuppressionFor(session: LiveKitSession, enabled: Boolean) {
        try {
            session.setNoiseSuppression(enabled)
            if (liveKitSession === session) {
                _isNoiseSuppressed.value = enabled
            }
        } catch (e: Exception) {
            Log.w("CallController", "Failed to change microphone noise suppression", e)
        } finally {
            noiseSuppressionChangeInProgress = false
        }
    }

    // Mirror helpers: each one re-emits a session flow into the matching controller state,
    // scoped to the session that produced it so a stale collector cannot overwrite a newer
    // session's state.

    // Copies the session's diagnostics into the controller for as long as the session stays active.
    private suspend fun mirrorDiagnostics(session: LiveKitSession): Nothing =
        session.diagnostics.collect(DiagnosticsMirrorCollector(session))

    // Like the other mirrors, it runs until its job is cancelled, and writes are gated on session
    // identity.
    private suspend fun mirrorListeningState(session: LiveKitSession) {
        session.listeningState.collect(ListeningStateCollector(session))
    }

    private suspend fun mirrorMediaState(session: LiveKitSession) {
        session.mediaState.collect(MediaStateCollector(session))
    }

    private suspend fun mirrorPausedScreenShares(session: LiveKitSession) {
        session.pausedScreenShares.collect(PausedScreenSharesMirrorCollector(session))
    }

    private suspend fun mirrorScreenSharePhase(session: LiveKitSession) {
        session.screenSharePhase.collect(ScreenSharePhaseCollector(session))
    }

    private inner class DiagnosticsMirrorCollector(
        private val session: LiveKitSession,
    ) : FlowCollector<CallDiagnosticsState> {
        override suspend fun emit(value: CallDiagnosticsState) {
            if (liveKitSession === session) _diagnostics.value = value
        }
    }

    private inner class ListeningStateCollector(
        private val session: LiveKitSession,
    ) : FlowCollector<CallListeningState> {
        override suspend fun emit(value: CallListeningState) {
            if (liveKitSession === session) {
                _listeningState.value = value
            }
        }
    }

    private inner class MediaStateCollector(
        private val session: LiveKitSession,
    ) : FlowCollector<CallMediaState<Track>> {
        /**
         * The camera track is derived from the local media. The remote track comes from the first
         * remote participant's preferred video, which in a one-to-one call is the peer.
         */
        override suspend fun emit(value: CallMediaState<Track>) {
            if (liveKitSession !== session) return
            _mediaState.value = value
            _localVideoTrack.value = value.local
                ?.availableTrack(CallMediaSource.Camera) as? VideoTrack
            _remoteVideoTrack.value = value.remote.values
                .firstOrNull()
                ?.preferredVideoTrack() as? VideoTrack
        }
    }

    private inner class PausedScreenSharesMirrorCollector(
        private val session: LiveKitSession,
    ) : FlowCollector<Map<ScreenShareKey, PausedScreenShare>> {
        override suspend fun emit(value: Map<ScreenShareKey, PausedScreenShare>) {
            if (liveKitSession === session) {
                _pausedScreenShares.value = value
            }
        }
    }

    private inner class ScreenSharePhaseCollector(
        private val session: LiveKitSession,
    ) : FlowCollector<ScreenSharePhase> {
        override suspend fun emit(value: ScreenSharePhase) {
            if (liveKitSession !== session) return
            _screenSharePhase.value = value
            // For example, the phase Sharing gives true and every other phase gives false.
            _isScreenShareEnabled.value = value == ScreenSharePhase.Sharing
        }
    }
}
