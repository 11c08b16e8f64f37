/*
 * Exposes the view model's message-read invalidation as a callback taking one string.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.app.session.SessionViewModel

internal fun messageReadsInvalidator(viewModel: SessionViewModel): (String) -> Unit {
    return viewModel::invalidateMessageReads
}
