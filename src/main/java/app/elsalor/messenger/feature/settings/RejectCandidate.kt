/*
 * Sends a reject operation that links a candidate's person to the selected entry, using the
 * entry's version as the base version.
 */
package app.elsalor.messenger.feature.settings

import app.elsalor.messenger.core.common.model.AddressEntry
import app.elsalor.messenger.core.common.model.AddressOperation
import app.elsalor.messenger.core.common.model.ContactCandidate

internal suspend fun rejectCandidate(onOperation: suspend (AddressOperation) -> Unit, selected: AddressEntry, candidate: ContactCandidate) {
    onOperation(
        AddressOperation(
            type = "reject",
            entryId = selected.id,
            baseVersion = selected.version,
            personId = candidate.person.id
        )
    )
}
