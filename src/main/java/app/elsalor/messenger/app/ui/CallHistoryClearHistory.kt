/*
 * Binds clearHistory on the given view model as a no-argument callback.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.feature.calls.viewmodel.CallHistoryViewModel

internal fun CallHistoryClearHistory(viewModel: CallHistoryViewModel): () -> Unit =
    viewModel::clearHistory
