/*
 * Adapts the view model to a String-to-Unit function that forwards each query string to search.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.feature.calls.viewmodel.CallHistoryViewModel

internal class CallHistorySearch(
    private val receiver: CallHistoryViewModel
) : Function1<String, Unit> {
    override operator fun invoke(query: String) {
        receiver.search(query)
    }
}
