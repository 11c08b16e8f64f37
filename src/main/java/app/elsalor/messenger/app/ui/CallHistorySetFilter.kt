/*
 * Adapts the view model to a function taking a CallHistoryFilter, so callers can pass a chosen
 * filter straight to setFilter without holding the view model.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.feature.calls.viewmodel.CallHistoryFilter
import app.elsalor.messenger.feature.calls.viewmodel.CallHistoryViewModel

internal class CallHistorySetFilter(
    private val receiver: CallHistoryViewModel
) : Function1<CallHistoryFilter, Unit> {
    override operator fun invoke(filter: CallHistoryFilter) {
        receiver.setFilter(filter)
    }
}
