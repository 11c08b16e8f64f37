/*
 * Pairs a track with its publication state, and availableTrack exposes the track only when it is
 * unmuted and not explicitly unsubscribed.
 */
package app.elsalor.messenger.feature.calls

import app.elsalor.messenger.core.common.model.CallPublicationState

data class CallMediaPublication<T>(
    val state: CallPublicationState,
    val track: T?,
) {
    val availableTrack: T?
        get() = track.takeIf { !state.isMuted && state.isSubscribed != false }
}
