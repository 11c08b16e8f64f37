/*
 * Adapts the call-history view model into a function value that takes a filter and passes it
 * unchanged to setFilter on each invocation.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.feature.calls.viewmodel.CallHistoryFilter
import app.elsalor.messenger.feature.calls.viewmodel.CallHistoryViewModel

internal class CallHistorySetFilterAction(private val viewModel: CallHistoryViewModel) : (CallHistoryFilter) -> Unit {
    override fun invoke(filter: CallHistoryFilter) {
        viewModel.setFilter(filter)
    }
}
