/*
 * Presents SessionViewModel.observeMessageReads as a plain function value of chat id, status and
 * message ids, all forwarded unchanged.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.app.session.SessionViewModel

internal class ObserveMessageReadsFunction(
    private val viewModel: SessionViewModel,
) : (String, String, List<String>) -> Unit {
    override fun invoke(chatId: String, status: String, messageIds: List<String>) {
        viewModel.observeMessageReads(chatId, status, messageIds)
    }
}
