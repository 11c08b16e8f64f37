/*
 * Wraps the call-history view model as a String callback, so each call forwards its query to
 * search.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.feature.calls.viewmodel.CallHistoryViewModel

internal class CallHistorySearchAction(private val viewModel: CallHistoryViewModel) : (String) -> Unit {
    override fun invoke(query: String) {
        viewModel.search(query)
    }
}
