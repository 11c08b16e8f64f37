/*
 * Adapts the view model to a String-to-Unit function that passes each entry id to deleteEntry.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.feature.calls.viewmodel.CallHistoryViewModel

internal class CallHistoryDeleteEntry(
    private val receiver: CallHistoryViewModel
) : Function1<String, Unit> {
    override operator fun invoke(entryId: String) {
        receiver.deleteEntry(entryId)
    }
}
