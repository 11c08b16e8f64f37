/*
 * Derives per-source media answers for one call participant by filtering its publications by
 * source; track lookup and the enabled check both build on that filter.
 */
package app.elsalor.messenger.feature.calls

import app.elsalor.messenger.core.common.model.CallMediaSource

data class ParticipantMediaState<T>(
    val identity: String,
    val participantSid: String,
    val isLocal: Boolean,
    val publications: Map<String, CallMediaPublication<T>> = emptyMap(),
    val isSpeaking: Boolean = false,
) {
    fun publications(source: CallMediaSource): List<CallMediaPublication<T>> {
        return publications.values.filter { it.state.source == source }
    }

    /**
     * Takes the last matching publication in map order that has a track, so the result is null
     * only when none has one.
     */
    fun availableTrack(source: CallMediaSource): T? {
        return publications(source)
            .lastOrNull { it.availableTrack != null }
            ?.availableTrack
    }

    fun preferredVideoTrack(): T? {
        return availableTrack(CallMediaSource.ScreenVideo)
            ?: availableTrack(CallMediaSource.Camera)
    }

    fun isEnabled(source: CallMediaSource): Boolean {
        return publications(source).any { !it.state.isMuted }
    }
}
