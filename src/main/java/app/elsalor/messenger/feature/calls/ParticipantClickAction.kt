package app.elsalor.messenger.feature.calls

import app.elsalor.messenger.core.common.model.GroupCallParticipant

/** Click handler for a participant tile: passes the participant to [onParticipantClick]. */
private class ParticipantClickAction(
    private val onParticipantClick: (GroupCallParticipant) -> Unit,
    private val participant: GroupCallParticipant,
) : () -> Unit {
    /**
     * The participant is fixed at construction, so a new action is needed when it changes.
     */
    override fun invoke() = onParticipantClick(participant)
}
