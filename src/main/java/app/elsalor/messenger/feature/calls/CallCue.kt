/*
 * Maps each call audio cue to a raw sound resource and a playback volume, which defaults to 0.8
 * when an entry gives none.
 */
package app.elsalor.messenger.feature.calls

import androidx.annotation.RawRes

/** Discrete call-related audio cues. */
enum class CallCue(@param:RawRes val resource: Int, val volume: Float = 0.8f) {
    MicrophoneOn(R.raw.call_microphone_on),
    MicrophoneOff(R.raw.call_microphone_off),
    CameraOn(R.raw.call_camera_on),
    CameraOff(R.raw.call_camera_off),
    OwnSoundOn(R.raw.call_own_sound_on),
    OwnSoundOff(R.raw.call_own_sound_off),
    SelfJoined(R.raw.call_self_joined),
    SelfLeft(R.raw.call_self_left),
    /**
     * Participant join and leave cues play at 0.25, well under the default.
     */
    ParticipantJoined(R.raw.call_participant_joined, volume = 0.25f),
    ParticipantLeft(R.raw.call_participant_left, volume = 0.25f),
    Connected(R.raw.call_call_connected),
    Ended(R.raw.call_call_ended),
    /**
     * Screen-share cues use 0.35, between the participant cues and the default.
     */
    ScreenShareOn(R.raw.call_screen_share_on, volume = 0.35f),
    ScreenShareOff(R.raw.call_screen_share_off, volume = 0.35f),
}
