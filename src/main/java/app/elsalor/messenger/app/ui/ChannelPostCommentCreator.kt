/*
 * Posts a new comment, which can reply to another comment, under a channel post in the route's
 * chat, then returns that post's reloaded comments.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.model.ChannelCommentsResult
import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.core.navigation.AppRoute

internal class ChannelPostCommentCreator(
    private val groupChatRepository: ChatRepository,
    private val currentRoute: AppRoute,
) {
    suspend operator fun invoke(
        messageId: String,
        text: String,
        attachments: String,
        files: String,
        replyToCommentId: String,
    ): ChannelCommentsResult {
        val chatId = (currentRoute as AppRoute.Chat).chatId
        // Attachments, files and the reply target are passed on as strings without any check here,
        // so an empty value goes through unchanged.
        groupChatRepository.createChannelPostComment(
            chatId,
            messageId,
            text,
            attachments,
            files,
            replyToCommentId,
        )
        // Read after the create call returns, so the list reflects the repository after the new
        // comment.
        return groupChatRepository.getChannelPostComments(chatId, messageId)
    }
}
