/*
 * Immutable self-mute and deafen state: deafening forces mute and records the prior mute value,
 * and undeafening restores it.
 */
package app.elsalor.messenger.feature.calls

/** Self-mute and self-deafen state for the local call user. */
data class OwnCallAudioState(
    val isMuted: Boolean = false,
    val isSelfDeafened: Boolean = false,
    val muteBeforeDeafen: Boolean = false,
) {
    /**
     * While deafened, mute cannot change and the same state is returned.
     */
    fun toggleMute(): OwnCallAudioState = if (isSelfDeafened) this else copy(isMuted = !isMuted)

    /**
     * Example: unmuted then deafen gives muted with muteBeforeDeafen false, and undeafen unmutes.
     */
    fun toggleSelfDeafen(): OwnCallAudioState = if (isSelfDeafened) {
        copy(
            isSelfDeafened = false,
            isMuted = muteBeforeDeafen,
        )
    } else {
        copy(
            isSelfDeafened = true,
            muteBeforeDeafen = isMuted,
            isMuted = true,
        )
    }
}
