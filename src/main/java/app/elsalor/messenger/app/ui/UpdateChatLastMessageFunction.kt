/*
 * Presents SessionViewModel.updateChatLastMessage as a seven-argument function value.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.app.session.SessionViewModel

private class UpdateChatLastMessageFunction(
    private val viewModel: SessionViewModel,
) : (String, String, String?, String?, String, String?, String?) -> Unit {
    override fun invoke(
        chatId: String,
        text: String,
        senderId: String?,
        createdAt: String?,
        status: String,
        statusAt: String?,
        messageId: String?,
    ) {
        // Order matters: the function type is positional, so swapping two String arguments here
        // would still compile.
        viewModel.updateChatLastMessage(chatId, text, senderId, createdAt, status, statusAt, messageId)
    }
}
