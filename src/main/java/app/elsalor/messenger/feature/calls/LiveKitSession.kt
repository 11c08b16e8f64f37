/*
 * Wraps one LiveKit Room for a call and turns room events and local actions into observable flows:
 * media snapshots, listening levels, paused remote screen shares, screen-share phase and
 * diagnostics. Room events are collected in a coroutine started at construction and routed to
 * handleRoomEvent, which mostly calls refreshMediaState. That method, under mediaLock, snapshots
 * the local and remote participants, applies the wanted track subscriptions, hands remote audio
 * tracks to volume playback and publishes the reconciled state. Microphone work is serialized by
 * microphoneMutex and camera work by cameraMutex, while screen sharing moves through a lifecycle
 * object: permission request, then start (create, capture, publish), then stop. The released flag
 * is set by disconnect or a Disconnected event and turns most entry points into no-ops; a screen
 * share needs requestScreenSharePermission before startScreenShare is called with the same request
 * id.
 */
package app.elsalor.messenger.feature.calls

import android.content.Intent
import android.media.projection.MediaProjection
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import app.elsalor.messenger.core.common.model.CallMediaSource
import io.livekit.android.audio.ScreenAudioCapturer
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.LocalScreencastVideoTrack
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.RemoteTrackPublication
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoCaptureParameter
import io.livekit.android.room.track.VideoTrack
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import livekit.org.webrtc.RTCStatsReport
import livekit.org.webrtc.ScreenCapturerAndroid

private const val TAG = "LiveKitSession"

/**
 * Joins are reported with the RemoteParticipant and departures only by identity string.
 * screenCodecProbe defaults to a probe that uses the room's EGL context and can be swapped for
 * another function. audioDispatcher is where remote volume changes run.
 */
internal class LiveKitSession(
    private val room: Room,
    private val scope: CoroutineScope,
    private val onParticipantConnected: (RemoteParticipant) -> Unit,
    private val onParticipantDisconnected: (String) -> Unit,
    private val onDisconnected: () -> Unit,
    private val screenCodecProbe: suspend (ScreenShareProfile, Int, Int) -> ScreenCodecSelection = { requested, renderedWidth, renderedHeight ->
        ScreenCodecProbeStep(room)(requested, renderedWidth, renderedHeight)
    },
    private val onMembershipChanged: (Set<String>, reconnecting: Boolean) -> Unit = { _, _ -> },
    private val onScreenSharePhaseChanged: (ScreenSharePhase) -> Unit = {},
    audioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    // The renderer reads a track's published dimensions by searching the remote publications (see
    // videoRendererDimensions), and the room initializes each renderer it is given.
    val videoRenderer = CallVideoRenderer(
        publishedDimensions = ::videoRendererDimensions,
        initialize = { renderer -> room.initVideoRenderer(renderer) },
    )
    // Holds the last reconciled snapshot; every write to it happens while mediaLock is held.
    private val _mediaState = MutableStateFlow(CallMediaState<Track>())
    val mediaState: StateFlow<CallMediaState<Track>> = _mediaState.asStateFlow()
    private val _listeningState = MutableStateFlow(CallListeningState())
    val listeningState: StateFlow<CallListeningState> = _listeningState.asStateFlow()
    // Remote screen shares the user chose not to view, keyed by identity and publication sid. Each
    // entry keeps the participant sid, so a participant who rejoins under a new sid drops the
    // entry, plus a preview frame captured when viewing stopped.
    private val _pausedScreenShares = MutableStateFlow<Map<ScreenShareKey, PausedScreenShare>>(emptyMap())
    val pausedScreenShares: StateFlow<Map<ScreenShareKey, PausedScreenShare>> = _pausedScreenShares.asStateFlow()

    // Samples the current media state and per-track RTC stats against the elapsedRealtime
    // monotonic clock. Each sample goes to adaptScreen, so outbound screen-video stats drive the
    // capture quality level. It is started in connect and stopped on release.
    private val diagnosticsCollector = CallDiagnosticsCollector<Track>(
        scope = scope,
        media = { mediaState.value },
        stats = { track -> TrackStatsReader()(track) },
        monotonicClock = { SystemClock.elapsedRealtime() },
        onSample = ::adaptScreen,
    )
    val diagnostics = diagnosticsCollector.state

    // Plain JVM monitor guarding the subscription maps, notifiedParticipants and the state flow
    // writes. Because monitors are reentrant, methods that already hold it, such as setSubscribed,
    // can call refreshMediaState, which takes it again.
    private val mediaLock = Any()
    private var eventJob: Job? = null
    // Read without the lock from coroutines, callbacks and event handling. Once set to true it is
    // never reset, so a session cannot be reused after release.
    @Volatile
    private var released = false
    // Explicit choices made through setSubscribed, keyed by participant sid and publication sid. A
    // track with no entry here, and no paused-share entry, is never subscribed or unsubscribed by
    // this class.
    private val subscriptionRequests = linkedMapOf<SubscriptionKey, Boolean>()
    // The last value passed to setSubscribed for each key, together with the publication object
    // that received it. applySubscriptions uses this to skip repeats unless the publication
    // instance changed or a forced pass is requested.
    private val appliedSubscriptions = linkedMapOf<SubscriptionKey, Pair<RemoteTrackPublication, Boolean>>()
    // Keys that the previous applySubscriptions pass forced off because their screen share was
    // paused. On the next pass they default back to subscribed unless they are still paused or an
    // explicit request overrides them.
    private var pausedSubscriptionKeys = emptySet<SubscriptionKey>()
    // Identities already reported through onParticipantConnected. notifyExistingParticipants
    // compares against this set to report the ones that vanished.
    private val notifiedParticipants = linkedSetOf<String>()
    // Installed as the audio buffer callback on the microphone track. It carries the muted,
    // interrupted and closed flags plus the screen-audio mixer that the microphone path reads.
    private val microphoneGate = MicrophoneAudioGate()
    // Runs setVolume calls on audioDispatcher; failures are only logged.
    private val trackVolumes = RemoteTrackVolumeWorker<RemoteAudioTrack>(
        scope = scope,
        dispatcher = audioDispatcher,
        apply = { track, scale -> track.setVolume(scale) },
        failed = { error -> Log.w(TAG, "Remote audio volume failed", error) },
    )
    // Tracks remote audio by RemoteAudioKey and applies per-key levels and deafen suppression
    // through the volume worker.
    private val remoteAudio = RemoteAudioPlayback(
        setVolume = RemoteAudioVolumeSetter(trackVolumes),
        failed = { error -> Log.w(TAG, "Remote audio volume failed; retrying on next snapshot", error) },
    )
    // Serializes publishing, noise-suppression track swaps and mute application, so no two of them
    // touch the microphone track at once.
    private val microphoneMutex = Mutex()
    private val cameraMutex = Mutex()
    // The user's requested setting. It stays null until publishMicrophone or
    // updateNoiseSuppression fills it, and the effective value can differ from it while screen
    // audio is mixed.
    private var requestedNoiseSuppression: Boolean? = null
    // Saved when a permission request is granted and read later by startScreenShare. A single
    // field is kept, so the most recent granted request's profile is used.
    private var requestedProfile = ScreenShareProfile()
    // Order in stopCapture: close the processor, detach screen audio from the microphone gate,
    // schedule a voice-processing restore, mark capture Idle and reschedule microphone state
    // before the mixer is closed. After that the projection callback is removed and the track
    // stopped; disposal happens in a separate step. Each phase change refreshes the media state
    // and is forwarded to onScreenSharePhaseChanged.
    private val screenShare = ScreenShareLifecycle<ScreenCapture>(
        unpublish = { capture -> room.localParticipant.unpublishTrack(capture.track, false) },
        stopCapture = { capture ->
            capture.processor.close()
            microphoneGate.screenAudio = null
            mixingScreenAudio = false
            restoreVoiceProcessing()
            updateScreenAudioCapture(ScreenAudioCaptureState.Idle)
            scheduleMicrophoneState()
            capture.audio?.close()
            capture.audio = null
            runCatching {
                // Wrapped in runCatching so a failed unregister still lets the fields be cleared
                // and the track be stopped.
                val callback = capture.callback
                val projection = capture.projection
                if (callback != null && projection != null) {
                    projection.unregisterCallback(callback)
                }
            }.onFailure { error ->
                Log.w(TAG, "Projection callback detach failed", error)
            }
            capture.callback = null
            capture.projection = null
            capture.track.stop()
        },
        dispose = { capture -> capture.track.dispose() },
        changed = {
            refreshMediaState()
            onScreenSharePhaseChanged(screenSharePhase.value)
        },
        cleanupError = { error ->
            Log.w(TAG, "Screen cleanup failed", error)
        },
    )
    val screenSharePhase: StateFlow<ScreenSharePhase> = screenShare.phase
    // True while the screen capture's audio is mixed into the microphone.
    // CallMediaProfiles.noiseSuppression takes it into account when deriving the effective
    // setting, and diagnostics report it.
    private var mixingScreenAudio = false
    // True when the user is muted or deafened, because deafening also mutes the microphone.
    @Volatile
    private var microphoneMuted = false
    @Volatile
    private var selfDeafened = false
    // Fed by ActiveSpeakersChanged and cleared on mute, interruption and reconnect, so a stale
    // speaking flag never outlives those states.
    private var localSpeaking = false
    // True from Reconnecting until Reconnected, and also set on Disconnected. While it is true,
    // speaking is hidden and subscription bookkeeping is kept as it is.
    private var reconnecting = false

    init {
        // The collector job is kept so that release can cancel it.
        eventJob = scope.launch {
            room.events.events.collect(RoomEventCollector())
        }
    }

    // Returns null when there is no local media, when the sid is not one of the local
    // publications, or after release; otherwise it returns what the collector returns. The check
    // runs under the lock so it cannot interleave with disconnect stopping the collector.
    fun recordDiagnosticAdaptation(publicationSid: String, value: CallAdaptationDiagnostic): Unit? = synchronized(mediaLock) {
        mediaState.value.local
            ?.takeIf { published -> published.publications.containsKey(publicationSid) && !released }
            ?.let { published -> diagnosticsCollector.recordAdaptation(published.participantSid, publicationSid, value) }
    }

    // released is checked again after the suspending connect, because disconnect may run while it
    // is in progress. In that case the room is disconnected and a CancellationException is thrown,
    // so callers treat the call as cancelled. Diagnostics start under the lock, which keeps the
    // start from racing with the stop in disconnect.
    suspend fun connect(url: String, token: String) {
        if (released) return
        room.connect(url, token)
        if (released) {
            room.disconnect()
            throw CancellationException("Call session already released")
        }
        refreshMediaState()
        synchronized(mediaLock) {
            if (!released) diagnosticsCollector.start()
        }
        Log.d(TAG, "Connected to LiveKit room")
    }

    // Replaces the notified set with the identities present now. Identities that were notified but
    // are gone receive onParticipantDisconnected, and then every current participant receives
    // onParticipantConnected. For example, with {a, b} notified and {b, c} present, a is
    // disconnected and b and c are connected. The callbacks run outside the lock.
    fun notifyExistingParticipants() {
        if (released) return
        refreshMediaState()
        val participants = room.remoteParticipants.values.toList()
        val currentIdentities = participants.mapNotNull { it.identity?.value }.toSet()
        val removedIdentities = synchronized(mediaLock) {
            val removed = notifiedParticipants - currentIdentities
            notifiedParticipants.clear()
            notifiedParticipants += currentIdentities
            removed
        }
        removedIdentities.forEach { identity -> onParticipantDisconnected(identity) }
        participants.forEach(onParticipantConnected)
    }

    // forceSubscriptions makes applySubscriptions call setSubscribed again even when the recorded
    // value and publication match.
    private fun refreshMediaState(forceSubscriptions: Boolean = false) {
        synchronized(mediaLock) {
            if (released) return
            val local = room.localParticipant.mediaSnapshot(isLocal = true)?.let { localMedia ->
                val speaking = localSpeaking && !microphoneMuted && !microphoneGate.interrupted && !reconnecting
                val speakingMedia = localMedia.copy(isSpeaking = speaking)
                // While a managed screen-share request exists but the phase is not yet Sharing,
                // screen video and audio are removed from the local snapshot. Published screen
                // tracks therefore appear only once the phase reaches Sharing.
                if (screenShare.hasManagedRequest && screenSharePhase.value != ScreenSharePhase.Sharing) {
                    speakingMedia.copy(
                        publications = speakingMedia.publications.filterValues {
                            it.state.source != CallMediaSource.ScreenVideo &&
                                it.state.source != CallMediaSource.ScreenAudio
                        },
                    )
                } else {
                    speakingMedia
                }
            }
            // Remote snapshots are keyed by identity; if two participants share an identity,
            // associateBy keeps the last one.
            val remoteMedia = room.remoteParticipants.values.mapNotNull { participant ->
                participant.mediaSnapshot(isLocal = false)?.let { media ->
                    if (reconnecting) media.copy(isSpeaking = false) else media
                }
            }.associateBy { it.identity }
            val resolvedMedia = CallMediaState(
                local = local,
                remote = remoteMedia,
                isReconnecting = reconnecting,
            )
            // Drops paused entries whose participant left, rejoined under another sid, or no
            // longer has that publication as screen video. This is skipped while reconnecting so
            // paused state survives a participant briefly disappearing.
            if (!reconnecting) {
                _pausedScreenShares.value = _pausedScreenShares.value.filter { (key, paused) ->
                    val participant = resolvedMedia.remote[key.identity] ?: return@filter false
                    participant.participantSid == paused.participantSid &&
                        participant.publications[key.publicationSid]?.state?.source == CallMediaSource.ScreenVideo
                }
            }
            val subscriptionsChanged = applySubscriptions(resolvedMedia, forceSubscriptions)
            // After setSubscribed calls, the remote snapshots are read again so the published
            // state reflects the room after those calls rather than before them.
            val currentMedia = if (subscriptionsChanged) {
                resolvedMedia.copy(
                    remote = room.remoteParticipants.values.mapNotNull { participant ->
                        participant.mediaSnapshot(isLocal = false)?.let { media ->
                            if (reconnecting) media.copy(isSpeaking = false) else media
                        }
                    }.associateBy { it.identity },
                )
            } else {
                resolvedMedia
            }
            val audioTracks = currentMedia.remote.values.flatMap { participant ->
                participant.publications.values.mapNotNull { publication ->
                    val track = publication.track as? RemoteAudioTrack ?: return@mapNotNull null
                    // unknownSid is filled only for Unknown-source tracks, so two such tracks from
                    // one participant get separate keys. Known sources share a single key per
                    // identity and source.
                    RemoteAudioKey(
                        identity = participant.identity,
                        source = publication.state.source,
                        unknownSid = publication.state.publicationSid.takeIf {
                            publication.state.source == CallMediaSource.Unknown
                        },
                    ) to track
                }
            }
            trackVolumes.retainTracks(audioTracks.map { it.second })
            remoteAudio.update(audioTracks)
            // reconcile merges the new snapshot with the previously published one before emitting.
            _mediaState.value = currentMedia.reconcile(_mediaState.value)
            onMembershipChanged(currentMedia.remote.keys, reconnecting)
            // Requests and applied records for tracks that no longer exist are pruned only outside
            // reconnection, so choices survive a reconnect in which participants may vanish for a
            // moment.
            if (!reconnecting) {
                val activeSubscriptions = currentMedia.remote.values.flatMap { participant ->
                    participant.publications.keys.map { SubscriptionKey(participant.participantSid, it) }
                }.toSet()
                subscriptionRequests.keys.retainAll(activeSubscriptions)
                appliedSubscriptions.keys.retainAll(activeSubscriptions)
            }
        }
    }

    // Returns false after release, for an unknown identity, or when the sid is not a remote
    // publication. The request is keyed by participant sid, so a participant who rejoins with a
    // new sid starts with no saved choice.
    fun setSubscribed(identity: String, publicationSid: String, subscribed: Boolean): Boolean = synchronized(mediaLock) {
        if (released) return@synchronized false
        val participant = room.remoteParticipants.values.find { it.identity?.value == identity } ?: return@synchronized false
        if (participant.trackPublications[publicationSid] !is RemoteTrackPublication) return@synchronized false
        subscriptionRequests[SubscriptionKey(participant.sid.value, publicationSid)] = subscribed
        refreshMediaState()
        true
    }

    // Accepts only screen-video publications. Pausing captures a preview from the available track
    // once; pausing again keeps the first preview, and resuming removes the entry. The refresh
    // then unsubscribes or resubscribes through applySubscriptions.
    fun setScreenShareViewing(identity: String, publicationSid: String, viewing: Boolean): Boolean = synchronized(mediaLock) {
        if (released) return@synchronized false
        val participant = room.remoteParticipants.values.find { it.identity?.value == identity } ?: return@synchronized false
        val media = participant.mediaSnapshot(isLocal = false) ?: return@synchronized false
        val publication = media.publications[publicationSid] ?: return@synchronized false
        if (publication.state.source != CallMediaSource.ScreenVideo) return@synchronized false
        val key = ScreenShareKey(identity, publicationSid)
        if (viewing) {
            _pausedScreenShares.value = _pausedScreenShares.value - key
        } else if (!_pausedScreenShares.value.containsKey(key)) {
            _pausedScreenShares.value = _pausedScreenShares.value + (
                key to PausedScreenShare(
                    participantSid = media.participantSid,
                    preview = videoRenderer.capturePreview(publication.availableTrack as? VideoTrack),
                )
                )
        }
        refreshMediaState()
        true
    }

    // Example: participant sid P1 publishes screen video V and screen audio A, and V is paused.
    // Keys (P1,V) and (P1,A) are forced to false. After V is resumed, those keys are still in
    // pausedSubscriptionKeys, so putIfAbsent turns them back to true unless an explicit request
    // exists. While reconnecting, the previous paused keys are carried into the new set.
    private fun applySubscriptions(snapshot: CallMediaState<Track>, force: Boolean): Boolean {
        val screenShareAudioKeys = if (reconnecting) pausedSubscriptionKeys.toMutableSet() else mutableSetOf()
        snapshot.remote.values.forEach { participant ->
            val pausedPublicationSids = _pausedScreenShares.value
                .filter { (key, paused) ->
                    key.identity == participant.identity && paused.participantSid == participant.participantSid
                }
                .keys
            participant.publications.values.forEach { publication ->
                val relatedScreenVideo = pausedPublicationSids.any { it.publicationSid == publication.state.publicationSid }
                // Any screen audio from a participant with at least one paused screen video is
                // unsubscribed, even if that participant has another screen share that is not
                // paused.
                if (relatedScreenVideo || (pausedPublicationSids.isNotEmpty() &&
                        publication.state.source == CallMediaSource.ScreenAudio)
                ) {
                    screenShareAudioKeys += SubscriptionKey(participant.participantSid, publication.state.publicationSid)
                }
            }
        }
        val desired = subscriptionRequests.toMutableMap().apply {
            pausedSubscriptionKeys.forEach { key -> putIfAbsent(key, true) }
            screenShareAudioKeys.forEach { key -> this[key] = false }
        }
        pausedSubscriptionKeys = screenShareAudioKeys
        var changed = false
        room.remoteParticipants.values.forEach { participant ->
            participant.trackPublications.values.forEach { publication ->
                val remote = publication as? RemoteTrackPublication ?: return@forEach
                val key = SubscriptionKey(participant.sid.value, remote.sid)
                // Publications with no wanted value are left as the room has them.
                val subscribed = desired[key] ?: return@forEach
                val current = appliedSubscriptions[key]
                // Skips only when the same publication instance already received the same value. A
                // forced pass after TrackSubscribed or Reconnected sets the value again.
                if (!force && current != null && current.first === remote && current.second == subscribed) return@forEach
                remote.setSubscribed(subscribed)
                appliedSubscriptions[key] = remote to subscribed
                changed = true
            }
        }
        return changed
    }

    // The effective noise suppression is derived from the request and whether screen audio is
    // mixed. The track is created disabled and gated before publishing. The check confirms the
    // session is still live and that the microphone publication holds this exact track. Any
    // failure unpublishes, stops and disposes the new track, then rethrows.
    suspend fun publishMicrophone(noiseSuppression: Boolean = true) {
        microphoneMutex.withLock {
            if (released) return@withLock
            requestedNoiseSuppression = noiseSuppression
            room.audioTrackCaptureDefaults = room.audioTrackCaptureDefaults.copy(
                noiseSuppression = CallMediaProfiles.noiseSuppression(
                    requested = noiseSuppression,
                    mixingScreenAudio = mixingScreenAudio,
                ),
            )
            val participant = room.localParticipant
            val track = participant.createAudioTrack(
                options = room.audioTrackCaptureDefaults,
            )
            // Stays disabled until applyMicrophoneState decides from the mute, interruption and
            // screen-audio state.
            track.enabled = false
            track.setAudioBufferCallback(microphoneGate)
            try {
                participant.publishAudioTrack(track, CallMediaProfiles.voice())
                check(!released && participant.getTrackPublication(Track.Source.MICROPHONE)?.track === track)
                applyMicrophoneState()
            } catch (error: Exception) {
                runCatching { participant.unpublishTrack(track, false) }
                runCatching { track.apply { stop(); dispose() } }
                throw error
            }
        }
        refreshMediaState()
        Log.d(TAG, "Microphone published (noiseSuppression=$noiseSuppression)")
    }

    // Only enabling is forwarded; publishCamera(false) does nothing. Use setVideoEnabled(false) to
    // turn the camera off.
    suspend fun publishCamera(enable: Boolean = true) {
        if (enable) setVideoEnabled(true)
    }

    // Deafening implies a muted microphone: muted=false with deafened=true gives
    // microphoneMuted=true and suppresses remote audio. Speaking is cleared in the flow at once,
    // while the track change is scheduled on the microphone mutex.
    fun setAudioState(muted: Boolean, deafened: Boolean, interrupted: Boolean) {
        if (released) return
        microphoneMuted = muted || deafened
        selfDeafened = deafened
        microphoneGate.muted = microphoneMuted
        microphoneGate.interrupted = interrupted
        synchronized(mediaLock) {
            remoteAudio.setSuppressed(selfDeafened || interrupted)
            if (microphoneMuted || interrupted) {
                localSpeaking = false
                _mediaState.value.let { state ->
                    if (state.local?.isSpeaking == true) {
                        _mediaState.value = state.copy(local = state.local.copy(isSpeaking = false))
                    }
                }
            }
        }
        scheduleMicrophoneState()
    }

    // Keeps the current deafen and interruption state and changes only the mute.
    fun setMuted(muted: Boolean) = setAudioState(muted, selfDeafened, microphoneGate.interrupted)

    // Rejects keys with an unknownSid, the local identity, and sources other than microphone and
    // screen audio. The percent is scaled to a factor, so 150 becomes 1.5.
    fun setRemoteAudioSettings(key: RemoteAudioKey, level: CallAudioLevel): Boolean = synchronized(mediaLock) {
        if (released || key.unknownSid != null || key.identity == room.localParticipant.identity?.value ||
            key.source !in setOf(CallMediaSource.Microphone, CallMediaSource.ScreenAudio)
        ) return@synchronized false
        _listeningState.value = _listeningState.value.copy(
            remote = _listeningState.value.remote + (key to level),
        )
        remoteAudio.setLevel(key, level.percent / 100.0, level.muted)
        true
    }

    // The level is stored for future captures and also applied to the current mixer, outside the
    // lock.
    fun setOutgoingScreenAudio(level: CallAudioLevel) {
        synchronized(mediaLock) {
            if (released) return
            _listeningState.value = _listeningState.value.copy(outgoingScreen = level)
        }
        screenShare.currentResource()?.audio?.setGain(level.gain.toFloat())
    }

    private fun updateScreenAudioCapture(state: ScreenAudioCaptureState) = synchronized(mediaLock) {
        if (!released) _listeningState.value = _listeningState.value.copy(screenCapture = state)
    }

    // Launched in the scope and run under microphoneMutex, so it queues behind any publish or
    // noise-suppression swap. Failures are logged, not thrown.
    private fun scheduleMicrophoneState() {
        scope.launch {
            microphoneMutex.withLock {
                if (released) return@withLock
                try {
                    applyMicrophoneState()
                    refreshMediaState()
                } catch (error: Exception) {
                    Log.w(TAG, "Failed to update microphone mute state", error)
                }
            }
        }
    }

    // Callers hold microphoneMutex. Returns without effect when no local audio track is published.
    // The pipeline and track stay on while muted if screen audio is attached, because screen audio
    // travels through the microphone track's buffer callback. For example, muted with a mixer and
    // no interruption gives enabled=true, and any interruption gives false.
    private suspend fun applyMicrophoneState() {
        if (released) return
        val track = room.localParticipant.getTrackPublication(Track.Source.MICROPHONE)
            ?.track as? LocalAudioTrack ?: return
        // The gate is set again so the track currently published carries it.
        track.setAudioBufferCallback(microphoneGate)
        val pipelineRequired = !microphoneGate.interrupted && (!microphoneMuted || microphoneGate.screenAudio != null)
        room.localParticipant.setMicrophoneEnabled(pipelineRequired)
        track.enabled = !released && !microphoneGate.interrupted && (!microphoneMuted || microphoneGate.screenAudio != null)
    }

    // The media state is refreshed even when the update throws, unless the session was released.
    suspend fun setNoiseSuppression(enabled: Boolean) {
        try {
            updateNoiseSuppression(enabled)
        } finally {
            if (!released) refreshMediaState()
        }
    }

    // Passing null re-derives the effective value from the stored request, which is how
    // screen-audio mixing changes are applied. If no request is stored, the current default seeds
    // it. When the effective value differs, the defaults change and the published microphone is
    // replaced with a track built from them; restoreOptions returns to the old defaults if the
    // replacement fails.
    private suspend fun updateNoiseSuppression(requested: Boolean? = null) {
        microphoneMutex.withLock {
            if (released) return
            requested?.also { requestedNoiseSuppression = it }
            val defaults = room.audioTrackCaptureDefaults
            val configured = requestedNoiseSuppression ?: defaults.noiseSuppression.also {
                requestedNoiseSuppression = it
            }
            val effective = CallMediaProfiles.noiseSuppression(configured, mixingScreenAudio)
            // Nothing changes when the defaults already match, so no track swap happens.
            if (defaults.noiseSuppression == effective) return
            val participant = room.localParticipant
            val oldTrack = participant.getTrackPublication(Track.Source.MICROPHONE)?.track as? LocalAudioTrack
            val newDefaults = defaults.copy(noiseSuppression = effective)
            room.audioTrackCaptureDefaults = newDefaults
            // With no published microphone only the defaults change, and the next
            // publishMicrophone uses them.
            if (oldTrack == null) return
            replaceMicrophoneTrack(
                old = oldTrack,
                create = { updateNoiseSuppressionTrack(participant) },
                publish = { track -> participant.publishAudioTrack(track, CallMediaProfiles.voice()) },
                unpublish = { track -> participant.unpublishTrack(track, false) },
                isPublished = { track -> participant.getTrackPublication(Track.Source.MICROPHONE)?.track === track },
                setEnabled = { track, enabled -> track.enabled = enabled },
                applyCurrentState = { applyMicrophoneState() },
                release = { track -> stopAndDisposeMicrophone(track) },
                isReleased = { released },
                restoreOptions = { room.audioTrackCaptureDefaults = defaults },
            )
            Log.d(TAG, "Microphone WebRTC noise suppression set to $effective")
        }
    }

    // The gate is attached before the track is published, so no buffer passes without it.
    private fun updateNoiseSuppressionTrack(participant: LocalParticipant): LocalAudioTrack {
        val track = participant.createAudioTrack(options = room.audioTrackCaptureDefaults)
        track.setAudioBufferCallback(microphoneGate)
        return track
    }

    // Stop and dispose are wrapped separately, so a failed stop still lets dispose run.
    private fun stopAndDisposeMicrophone(track: LocalAudioTrack) {
        runCatching { track.stop() }.onFailure { error ->
            Log.w(TAG, "Failed to stop microphone", error)
        }
        runCatching { track.dispose() }.onFailure { error ->
            Log.w(TAG, "Failed to dispose microphone", error)
        }
    }

    // released is checked again after the suspending setCameraEnabled; if disconnect ran in the
    // meantime, the camera track that was just enabled is unpublished.
    suspend fun setVideoEnabled(enabled: Boolean) {
        cameraMutex.withLock {
            if (released) return@withLock
            room.localParticipant.setCameraEnabled(enabled)
            if (released) {
                room.localParticipant.getTrackPublication(Track.Source.CAMERA)?.track?.let { track ->
                    room.localParticipant.unpublishTrack(track)
                }
            }
            refreshMediaState()
        }
    }

    // Does nothing when no local camera track is published.
    fun switchCamera() {
        val track = room.localParticipant.getTrackPublication(Track.Source.CAMERA)?.track as? LocalVideoTrack ?: return
        track.switchCamera()
        Log.d(TAG, "Camera switched")
    }

    // The mutable fields are filled as the capture advances: codec by the probe and publish,
    // projection and callback in attachCapturedScreen, audio when playback capture works.
    // Reference identity (===) against screenShare.currentResource() is how each step checks that
    // this capture is still the current one.
    internal data class ScreenCapture(
        val track: LocalScreencastVideoTrack,
        val profile: ScreenShareProfile,
        val processor: ScreenCaptureProcessor,
        val policy: ScreenAdaptationPolicy = ScreenAdaptationPolicy(),
        var codec: ScreenCodecSelection = ScreenCodecSelection(),
        var projection: MediaProjection? = null,
        var callback: MediaProjection.Callback? = null,
        var audio: ScreenShareAudioMixer? = null,
    )

    // Returns null after release or when the lifecycle gives no id. The profile is stored only
    // when an id is granted.
    fun requestScreenSharePermission(profile: ScreenShareProfile = ScreenShareProfile()): String? {
        if (released) return null
        val requestId = screenShare.requestPermission() ?: return null
        requestedProfile = profile
        return requestId
    }

    fun awaitsScreenSharePermission(requestId: String): Boolean = !released && screenShare.awaitsPermission(requestId)

    fun cancelScreenSharePermission(requestId: String) {
        screenShare.cancelPermission(requestId)
    }

    // failureStage stays CaptureRejected until the codec probe has passed and becomes
    // PublishRejected after that, so the diagnostic recorded on failure names the stage that
    // failed. In the publish step, screen audio is set up first, then the capture size is awaited,
    // the capture parameters are set, the codec is probed and the track is published with
    // fallback.
    suspend fun startScreenShare(requestId: String, data: Intent) {
        if (released) return
        val profile = requestedProfile
        var failureStage = AdaptationError.CaptureRejected
        try {
            screenShare.start(
                id = requestId,
                create = { createScreenCapture(profile, data) },
                capture = { capture -> attachCapturedScreen(requestId, capture) },
                publish = { capture ->
                    if (capture.audio != null) {
                        // Set before updateNoiseSuppression so the effective setting is derived
                        // with mixing already taken into account.
                        mixingScreenAudio = true
                        try {
                            updateNoiseSuppression()
                            // updateNoiseSuppression suspends, so the capture may have been
                            // stopped or replaced in the meantime.
                            if (released || screenShare.currentResource() !== capture) return@start
                            attachScreenAudio(capture)
                        } catch (error: CancellationException) {
                            throw error
                        } catch (error: Exception) {
                            mixingScreenAudio = false
                            capture.audio?.close()
                            capture.audio = null
                            updateScreenAudioCapture(ScreenAudioCaptureState.Unavailable)
                            recordScreenQuality(capture, error = AdaptationError.Unsupported)
                            restoreVoiceProcessing()
                        }
                    }
                    val (width, height) = try {
                        // Capture parameters are set below with the longer side first, so a
                        // 1080x2400 frame becomes 2400 by 1080.
                        capture.processor.awaitCaptureSize()
                    } catch (error: Exception) {
                        recordScreenQuality(capture, error = AdaptationError.CaptureRejected)
                        throw error
                    }
                    capture.track.options = capture.track.options.copy(
                        captureParams = VideoCaptureParameter(
                            maxOf(width, height),
                            minOf(width, height),
                            profile.fps,
                            false,
                        ),
                    )
                    capture.codec = screenCodecProbe(profile, width, height)
                    if (released || screenShare.currentResource() !== capture) return@start
                    failureStage = AdaptationError.PublishRejected
                    val selection = publishScreenWithFallback(
                        selected = capture.codec,
                        isCurrent = { !released && screenShare.currentResource() === capture },
                        publish = { selected -> ScreenPublishStep(capture, profile)(selected) },
                        unpublish = { room.localParticipant.unpublishTrack(capture.track, false) },
                        failed = { selected ->
                            capture.codec = selected
                            recordScreenQuality(capture, error = AdaptationError.PublishRejected)
                        },
                    ) ?: return@start
                    capture.codec = selection
                    recordScreenQuality(capture)
                },
            )
        } catch (error: CancellationException) {
            // Cancellation is rethrown without recording a diagnostic.
            throw error
        } catch (error: Exception) {
            // Only a live session records the failure, tagged with the stage that was reached.
            if (!released) {
                diagnosticsCollector.recordScreenQuality(
                    CallAdaptationDiagnostic(error = failureStage, profile = profile),
                )
            }
            throw error
        }
        refreshMediaState()
    }

    // The processor starts at the level-0 target. Capture parameters start at 0x0 with the
    // profile's frame rate and are replaced once the real frame size is known in the publish step.
    private fun createScreenCapture(profile: ScreenShareProfile, intent: Intent): ScreenCapture {
        lateinit var processor: ScreenCaptureProcessor
        val initialTarget = profile.target(level = 0)
        // lateinit lets the rejection callback refer to the processor it belongs to; the callback
        // launches a check that records a rejection only if this processor is still current.
        processor = ScreenCaptureProcessor(initialTarget) {
            scope.launch { ScreenCaptureRejectionCheck { processor }(this) }
        }
        val options = room.screenShareTrackCaptureDefaults.copy(
            isScreencast = true,
            captureParams = VideoCaptureParameter(0, 0, profile.fps, false),
        )
        val track = room.localParticipant.createScreencastTrack(
            mediaProjectionPermissionResultData = intent,
            options = options,
            videoProcessor = processor,
        )
        return ScreenCapture(track, profile, processor)
    }

    // Capture has to start before the WebRTC capturer exposes its MediaProjection. The cast throws
    // if the capturer is another type, and a missing projection fails checkNotNull. The stop
    // callback runs on the main looper and stops this request id when the system ends the
    // projection.
    private fun attachCapturedScreen(requestId: String, capture: ScreenCapture) {
        capture.track.startCapture()
        val capturer = capture.track.capturer as ScreenCapturerAndroid
        val projection = checkNotNull(capturer.mediaProjection) {
            "Screen capture did not create MediaProjection"
        }
        val callback = ScreenProjectionCallback(requestId)
        capture.projection = projection
        capture.callback = callback
        projection.registerCallback(callback, Handler(Looper.getMainLooper()))
        // Playback audio capture needs Android 10 (API 29); older versions report
        // UnsupportedAndroidVersion.
        updateScreenAudioCapture(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ScreenAudioCaptureState.Starting
            else ScreenAudioCaptureState.UnsupportedAndroidVersion,
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            runCatching {
                // Any failure in this block is caught below and only marks screen audio
                // Unavailable, so video and voice continue.
                val audioCapturer = checkNotNull(ScreenAudioCapturer.createFromScreenShareTrack(capture.track)) {
                    "SDK did not create a screen audio capturer"
                }
                // The capturer starts with the gain already chosen for outgoing screen audio.
                audioCapturer.gain = _listeningState.value.outgoingScreen.gain.toFloat()
                // Once audio is available, a check launches that marks capture as Capturing only
                // if this capture and mixer are still in use.
                val checkedCaptureCallback = CheckedScreenAudioCapture(
                    capturer = audioCapturer,
                    available = { scope.launch { ScreenAudioCapturingCheck(capture)(this) } },
                )
                // A later mixer failure drops screen audio in a coroutine instead of ending the
                // share.
                capture.audio = ScreenShareAudioMixer(
                    mixer = checkedCaptureCallback,
                    release = ScreenAudioReleaser(audioCapturer),
                    failed = { error ->
                        Log.w(TAG, "Playback capture unavailable; continuing voice", error)
                        scope.launch { dropScreenAudio(capture) }
                    },
                    setCaptureGain = { gain -> audioCapturer.gain = gain },
                )
            }.onFailure { error ->
                updateScreenAudioCapture(ScreenAudioCaptureState.Unavailable)
                Log.w(TAG, "Playback capture unavailable; continuing video and voice", error)
            }
        }
    }

    // Stops mixing screen audio into the microphone while the screen share itself continues.
    private fun dropScreenAudio(capture: ScreenCapture) {
        // Stale captures are ignored, so a failure arriving late cannot detach a newer share's
        // audio.
        if (released || screenShare.currentResource() !== capture) return
        mixingScreenAudio = false
        // The gate is detached before the mixer closes, so the microphone path stops reading from
        // it first.
        microphoneGate.screenAudio = null
        capture.audio?.close()
        capture.audio = null
        updateScreenAudioCapture(ScreenAudioCaptureState.Unavailable)
        restoreVoiceProcessing()
        scheduleMicrophoneState()
    }

    // Only send-direction screen-video stats go to the policy, and a null result means no change.
    // The processor applies the target for the new level. When the level rises above the applied
    // one the decision is Reduced, otherwise Restored; for example, 1 to 2 is Reduced.
    private suspend fun adaptScreen(outbound: List<CallDiagnosticTrack>) {
        val capture = screenShare.currentResource() ?: return
        if (released || screenSharePhase.value != ScreenSharePhase.Sharing) return
        val level = capture.policy.next(
            outbound.filter {
                it.direction == DiagnosticDirection.Send && it.source == CallMediaSource.ScreenVideo
            },
        ) ?: return
        try {
            capture.processor.apply(capture.profile.target(level))
            if (released || screenShare.currentResource() !== capture) return
            // The decision is computed before applied() updates policy.level, because the
            // comparison needs the old level.
            val decision = if (level > capture.policy.level) AdaptationDecision.Reduced else AdaptationDecision.Restored
            capture.policy.applied(level)
            recordScreenQuality(capture, decision)
        } catch (error: CancellationException) {
            // A timeout counts as a capture rejection at the attempted level. Any other
            // cancellation is rethrown if this capture is still current or the session is
            // released; otherwise it is swallowed unless this coroutine itself was cancelled,
            // which ensureActive detects.
            if (error is TimeoutCancellationException) {
                recordScreenQuality(
                    capture = capture,
                    error = AdaptationError.CaptureRejected,
                    attemptedLevel = level,
                )
            } else {
                if (screenShare.currentResource() === capture || released) throw error
                coroutineContext.ensureActive()
            }
        } catch (error: Exception) {
            recordScreenQuality(
                capture = capture,
                error = AdaptationError.CaptureRejected,
                attemptedLevel = level,
            )
        }
    }

    // Nothing is recorded for stale captures. The diagnostic uses the applied level, not the
    // attempted one, and is also attached to the local screen publication when that publication
    // carries this capture's track.
    private fun recordScreenQuality(
        capture: ScreenCapture,
        decision: AdaptationDecision = AdaptationDecision.Unchanged,
        error: AdaptationError? = null,
        attemptedLevel: Int? = null,
    ) {
        if (released || screenShare.currentResource() !== capture) return
        val diagnostic = CallAdaptationDiagnostic(
            level = capture.policy.level,
            decision = decision,
            error = error,
            profile = capture.profile,
            target = capture.profile.target(capture.policy.level),
            codecSelection = capture.codec,
            mixedScreenAudio = mixingScreenAudio,
            voiceNoiseSuppression = room.audioTrackCaptureDefaults.noiseSuppression,
            basis = capture.policy.basis,
            attemptedLevel = attemptedLevel,
        )
        diagnosticsCollector.recordScreenQuality(diagnostic)
        room.localParticipant.getTrackPublication(Track.Source.SCREEN_SHARE)
            ?.takeIf { it.track === capture.track }
            ?.let { recordDiagnosticAdaptation(it.sid, diagnostic) }
    }

    // Points the gate at the capture's mixer and sets the gate again on the current microphone.
    // Scheduling the microphone state keeps the pipeline on while muted, so screen audio still
    // flows.
    private fun attachScreenAudio(capture: ScreenCapture) {
        if (released || screenShare.currentResource() !== capture) return
        val microphone = room.localParticipant.getTrackPublication(Track.Source.MICROPHONE)
            ?.track as? LocalAudioTrack
        microphoneGate.screenAudio = capture.audio
        microphone?.setAudioBufferCallback(microphoneGate)
        scheduleMicrophoneState()
    }

    // Runs asynchronously because it needs microphoneMutex. It is skipped once the gate is closed,
    // as during teardown, and a failure is recorded as AudioRejected.
    private fun restoreVoiceProcessing() {
        scope.launch {
            if (released || microphoneGate.closed) return@launch
            try {
                updateNoiseSuppression()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                diagnosticsCollector.recordScreenQuality(
                    CallAdaptationDiagnostic(error = AdaptationError.AudioRejected),
                )
            }
        }
    }

    fun stopScreenShare() {
        screenShare.stop()
    }

    // The gate is closed and the share closed before taking the lock, so restores launched by
    // stopCapture return early. A second call returns from inside the synchronized block and does
    // not call room.disconnect again.
    fun disconnect() {
        microphoneGate.closed = true
        screenShare.close()
        synchronized(mediaLock) {
            if (released) return
            released = true
            diagnosticsCollector.stop()
            eventJob?.cancel()
            remoteAudio.clear()
            trackVolumes.close()
            _listeningState.value = CallListeningState()
            subscriptionRequests.clear()
            appliedSubscriptions.clear()
            pausedSubscriptionKeys = emptySet()
            _pausedScreenShares.value = emptyMap()
            notifiedParticipants.clear()
            _mediaState.value = CallMediaState()
        }
        room.disconnect()
        Log.d(TAG, "Disconnected from LiveKit room")
    }

    private fun handleRoomEvent(event: RoomEvent) {
        if (released) return
        when (event) {
            is RoomEvent.ParticipantConnected -> {
                refreshMediaState()
                // The callback fires only if this exact participant object is still in the room
                // when the refresh ends.
                room.remoteParticipants.values.find { it === event.participant }?.let { participant ->
                    event.participant.identity?.value?.let { identity ->
                        synchronized(mediaLock) { notifiedParticipants += identity }
                    }
                    onParticipantConnected(participant)
                }
            }
            is RoomEvent.ParticipantDisconnected -> {
                refreshMediaState()
                // A departure is not reported while another participant with the same identity is
                // still present, as when someone rejoins before the old entry leaves.
                val identity = event.participant.identity?.value ?: return
                val currentParticipant = room.remoteParticipants.values.find { it.identity?.value == identity }
                if (currentParticipant != null) return
                synchronized(mediaLock) { notifiedParticipants -= identity }
                onParticipantDisconnected(identity)
            }
            is RoomEvent.TrackPublished,
            is RoomEvent.TrackUnpublished,
            is RoomEvent.TrackSubscribed,
            is RoomEvent.TrackUnsubscribed,
            is RoomEvent.TrackMuted,
            is RoomEvent.TrackUnmuted,
            is RoomEvent.TrackSubscriptionFailed,
            is RoomEvent.TrackSubscriptionPermissionChanged,
            is RoomEvent.Connected,
            -> refreshMediaState(forceSubscriptions = event is RoomEvent.TrackSubscribed)
            is RoomEvent.ActiveSpeakersChanged -> {
                synchronized(mediaLock) {
                    // Room speaking is masked by mute, interruption and reconnect before it
                    // reaches the snapshot.
                    localSpeaking = room.localParticipant.isSpeaking && !microphoneMuted && !microphoneGate.interrupted && !reconnecting
                }
                refreshMediaState()
            }
            is RoomEvent.Reconnecting -> {
                localSpeaking = false
                reconnecting = true
                refreshMediaState()
            }
            is RoomEvent.Reconnected -> {
                // Microphone state is applied again, subscriptions are forced, and participants
                // are resynced so departures missed while reconnecting are reported.
                scheduleMicrophoneState()
                reconnecting = false
                refreshMediaState(forceSubscriptions = true)
                notifyExistingParticipants()
            }
            is RoomEvent.Disconnected -> {
                // Same teardown as disconnect, except room.disconnect is not called because the
                // room is already gone; onDisconnected is called afterward.
                reconnecting = true
                microphoneGate.closed = true
                screenShare.close()
                synchronized(mediaLock) {
                    released = true
                    diagnosticsCollector.stop()
                    eventJob?.cancel()
                    remoteAudio.clear()
                    trackVolumes.close()
                    _listeningState.value = CallListeningState()
                    subscriptionRequests.clear()
                    appliedSubscriptions.clear()
                    pausedSubscriptionKeys = emptySet()
                    _pausedScreenShares.value = emptyMap()
                    notifiedParticipants.clear()
                    _mediaState.value = CallMediaState()
                }
                onDisconnected()
            }
            else -> {}
        }
    }

    // Only remote publications are searched, so local tracks get null dimensions.
    private fun videoRendererDimensions(track: VideoTrack): Track.Dimensions? {
        return room.remoteParticipants.values.asSequence()
            .flatMap { it.trackPublications.values.asSequence() }
            .find { it.track === track }
            ?.dimensions
    }

    /**
     * Passes each room event to the session; a released session ignores it.
     */
    private inner class RoomEventCollector : FlowCollector<RoomEvent> {
        override suspend fun emit(value: RoomEvent) {
            if (!released) handleRoomEvent(value)
        }
    }

    /** Reads a track's WebRTC statistics. */
    private class TrackStatsReader {
        /**
         * getRTCStats can return null, and the collector receives that null.
         */
        suspend operator fun invoke(track: Track): RTCStatsReport? = track.getRTCStats()
    }

    /**
     * Runs the screen codec probe for a profile and size, using the room's EGL context.
     */
    private class ScreenCodecProbeStep(private val room: Room) {

        suspend operator fun invoke(
            profile: ScreenShareProfile,
            width: Int,
            height: Int,
        ): ScreenCodecSelection {
            // The probe is given the room's shared EGL base context together with the requested
            // profile and the captured frame size.
            val eglBaseContext = room.lkObjects.eglBase.eglBaseContext
            return ScreenCodecProbe.check(profile, width, height, eglBaseContext)
        }
    }

    /** Applies a remote track volume through the volume worker. */
    private class RemoteAudioVolumeSetter(private val worker: RemoteTrackVolumeWorker<RemoteAudioTrack>) :
        (RemoteAudioTrack, Double) -> Unit {
        override fun invoke(track: RemoteAudioTrack, volume: Double) = worker.setVolume(track, volume)
    }

    /** Releases the screen-audio capturer's resources. */
    private class ScreenAudioReleaser(private val capturer: ScreenAudioCapturer) : () -> Unit {
        override fun invoke() = capturer.releaseAudioResources()
    }

    // Holds the request id so that a projection stop ends only the share that registered it.
    private inner class ScreenProjectionCallback(
        private val requestId: String,
    ) : MediaProjection.Callback() {
        override fun onStop() = screenShare.stop(requestId)
    }

    /**
     * Publishes the started screen track with the profile's publish options, then checks that the
     * local screen-share publication carries that exact track.
     */
    private inner class ScreenPublishStep(
        private val capture: ScreenCapture,
        private val profile: ScreenShareProfile,
    ) {
        suspend operator fun invoke(selection: ScreenCodecSelection) {
            room.localParticipant.publishVideoTrack(
                capture.track as LocalVideoTrack,
                CallMediaProfiles.screen(profile, selection),
            )
            // A mismatch throws IllegalStateException, which publishScreenWithFallback receives as
            // a failed publish.
            val subscribed = room.localParticipant.getTrackPublication(Track.Source.SCREEN_SHARE)?.track
            check(subscribed === capture.track)
        }
    }

    /** Marks screen audio as capturing while this capture's audio is the one mixed into the microphone. */
    private inner class ScreenAudioCapturingCheck(
        private val capture: ScreenCapture,
    ) {
        suspend operator fun invoke(scope: CoroutineScope) {
            if (!released &&
                screenShare.currentResource() === capture &&
                microphoneGate.screenAudio === capture.audio
            ) {
                updateScreenAudioCapture(ScreenAudioCaptureState.Capturing)
            }
        }
    }

    /** Reports a capture rejection when the current screen capture still uses this processor. */
    private inner class ScreenCaptureRejectionCheck(
        private val processor: () -> ScreenCaptureProcessor,
    ) {
        /**
         * The processor is read through a lambda because it is lateinit when the check is
         * constructed.
         */
        suspend operator fun invoke(scope: CoroutineScope) {
            val detached = screenShare.currentResource()
                ?.takeIf { it.processor === processor() }
            detached?.let {
                recordScreenQuality(it, error = AdaptationError.CaptureRejected)
            }
        }
    }

    // Keyed by participant sid rather than identity, so subscription state does not carry over to
    // a rejoined participant.
    private data class SubscriptionKey(val participantSid: String, val publicationSid: String)
}
