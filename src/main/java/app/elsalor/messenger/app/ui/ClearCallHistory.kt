/*
 * Adapts the view model to a no-argument function where each call runs clearHistory.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.feature.calls.viewmodel.CallHistoryViewModel

internal class ClearCallHistory(
    private val receiver: CallHistoryViewModel
) : Function0<Unit> {
    override operator fun invoke() {
        receiver.clearHistory()
    }
}
