/*
 * Turns changes in call state into sound cues through the play callback. activate must run first.
 * Until then, and after finish or reset, the change methods only record state and play nothing.
 * finish hands the closing cue back to the caller instead of playing it. Every method locks on the
 * instance, so the stored state and the cues stay in step across threads.
 */
package app.elsalor.messenger.feature.calls

import kotlin.collections.minus
import kotlin.collections.toSet

internal class CallSoundEvents(
    private val play: (CallCue) -> Unit,
) {
    private var active = false
    private var group = false
    private var ownAudio = OwnCallAudioState()
    private var camera = false
    private var sharing = false
    private var participants = emptySet<String>()
    private var reconnecting = false

    @Synchronized
    fun activate(
        group: Boolean,
        audio: OwnCallAudioState,
        camera: Boolean,
        participants: Set<String> = emptySet(),
        restored: Boolean = false,
    ) {
        // A second activate is ignored and keeps the state from the first.
        if (active) return
        active = true
        this.group = group
        ownAudio = audio
        this.camera = camera
        this.participants = participants.toSet()
        reconnecting = false
        // A restored call resumes silently.
        if (!restored) {
            play(if (group) CallCue.SelfJoined else CallCue.Connected)
        }
    }

    @Synchronized
    fun audioChanged(value: OwnCallAudioState) {
        // Stored before the active check, so the state stays current even when no cue plays.
        val previous = ownAudio
        ownAudio = value
        if (!active) return
        // Deafening takes precedence: if one update flips both deafen and mute, only the sound cue
        // plays.
        when {
            previous.isSelfDeafened != value.isSelfDeafened -> {
                play(if (value.isSelfDeafened) CallCue.OwnSoundOff else CallCue.OwnSoundOn)
            }
            previous.isMuted != value.isMuted -> {
                play(if (value.isMuted) CallCue.MicrophoneOff else CallCue.MicrophoneOn)
            }
        }
    }

    @Synchronized
    fun cameraChanged(enabled: Boolean) {
        if (active && camera != enabled) {
            play(if (enabled) CallCue.CameraOn else CallCue.CameraOff)
        }
        camera = enabled
    }

    @Synchronized
    fun screenChanged(phase: ScreenSharePhase) {
        val next = phase == ScreenSharePhase.Sharing
        if (active && sharing != next) {
            play(if (next) CallCue.ScreenShareOn else CallCue.ScreenShareOff)
        }
        sharing = next
    }

    @Synchronized
    fun membershipChanged(identities: Set<String>, isReconnecting: Boolean) {
        // While reconnecting now or on the previous update, the roster is only recorded. This lets
        // the first update after a reconnect take in the changed roster silently.
        if (!active || !group || isReconnecting || reconnecting || ownAudio.isSelfDeafened) {
            participants = identities.toSet()
            reconnecting = isReconnecting
            return
        }
        // One cue per identity: going from {a,b} to {b,c,d} plays ParticipantJoined twice and
        // ParticipantLeft once.
        identities
            .minus(participants)
            .forEach { play(CallCue.ParticipantJoined) }
        participants
            .minus(identities)
            .forEach { play(CallCue.ParticipantLeft) }
        participants = identities.toSet()
        reconnecting = isReconnecting
    }

    fun finish(): CallCue? =
        synchronized(this) {
            if (!active) return null
            // Runs while still active, so an ongoing share plays ScreenShareOff before the closing
            // cue. The nested lock is re-entrant.
            screenChanged(ScreenSharePhase.Idle)
            active = false
            if (group) CallCue.SelfLeft else CallCue.Ended
        }

    @Synchronized
    fun reset() {
        // Group, audio and camera are left as they are, because the next activate overwrites them.
        active = false
        sharing = false
        participants = emptySet()
        reconnecting = false
    }
}
