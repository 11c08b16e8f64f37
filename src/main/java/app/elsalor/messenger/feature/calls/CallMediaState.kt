/*
 * Keeps call media snapshots referentially stable: reconcile reuses the previous state,
 * participant or publication object wherever the new one is equal, so unchanged parts keep their
 * identity across updates.
 */
package app.elsalor.messenger.feature.calls

data class CallMediaState<T>(
    val local: ParticipantMediaState<T>? = null,
    val remote: Map<String, ParticipantMediaState<T>> = emptyMap(),
    val isReconnecting: Boolean = false
) {
    internal fun reconcile(previous: CallMediaState<T>): CallMediaState<T> {
        val stable = copy(
            local = local?.reconcileStable(previous.local),
            remote = remote.mapValues { (sid, participant) -> participant.reconcileStable(previous.remote[sid]) }
        )
        // Equal results hand back the old instance, so reconciling unchanged data twice yields the
        // very same object.
        return if (previous == stable) previous else stable
    }

    private companion object {
        fun <T> ParticipantMediaState<T>.reconcileStable(previous: ParticipantMediaState<T>?): ParticipantMediaState<T> {
            // A new participant, or a different participantSid under the same key, is taken as-is.
            if (previous == null || previous.participantSid != participantSid) return this
            val stablePublications = publications.mapValues { (source, publication) ->
                previous.publications[source]?.takeIf { it == publication } ?: publication
            }
            val stable = copy(publications = if (stablePublications == previous.publications) previous.publications else stablePublications)
            return if (previous == stable) previous else stable
        }
    }
}
