/*
 * Wraps the selected entry and a candidate's person into a "link" operation and passes it to
 * onOperation.
 */
package app.elsalor.messenger.feature.settings

import app.elsalor.messenger.core.common.model.AddressEntry
import app.elsalor.messenger.core.common.model.AddressOperation
import app.elsalor.messenger.core.common.model.ContactCandidate

internal suspend fun linkCandidate(
    onOperation: suspend (AddressOperation) -> Unit,
    selected: AddressEntry,
    candidate: ContactCandidate,
) {
    onOperation(
        AddressOperation(
            type = "link",
            entryId = selected.id,
            baseVersion = selected.version,
            personId = candidate.person.id,
        )
    )
}
