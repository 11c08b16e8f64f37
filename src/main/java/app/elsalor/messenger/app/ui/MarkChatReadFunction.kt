/*
 * Presents SessionViewModel.markChatRead as a plain function value taking a chat id and an Int
 * timestamp.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.app.session.SessionViewModel

internal class MarkChatReadFunction(
    private val viewModel: SessionViewModel,
) : (String, Int) -> Unit {
    override fun invoke(chatId: String, timestampMs: Int) {
        viewModel.markChatRead(chatId, timestampMs)
    }
}
