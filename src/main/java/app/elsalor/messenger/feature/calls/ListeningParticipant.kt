/*
 * Holds a call participant's identity, display name and the media sources it offers.
 */
package app.elsalor.messenger.feature.calls

import app.elsalor.messenger.core.common.model.CallMediaSource

data class ListeningParticipant(
    val identity: String,
    val name: String,
    val availableSources: Set<CallMediaSource>
)
