/*
 * Passes a chat's last-message preview and draft fields to the session view model in the same
 * order.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.app.session.SessionViewModel

internal class ChatLastMessageUpdate(private val sessionViewModel: SessionViewModel) {
    /**
     * The nullable time, avatar and draft values go through as given, so this layer neither fills
     * nor checks them.
     */
    operator fun invoke(
        chatId: String,
        previewText: String,
        previewTime: String?,
        lastMessageAvatar: String?,
        lastMessageSender: String,
        draftText: String?,
        draftSetAt: String?,
    ) = sessionViewModel.updateChatLastMessage(
        chatId,
        previewText,
        previewTime,
        lastMessageAvatar,
        lastMessageSender,
        draftText,
        draftSetAt,
    )
}
