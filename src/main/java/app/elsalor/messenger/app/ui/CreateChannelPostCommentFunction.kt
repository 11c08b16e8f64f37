/*
 * Posts a comment on a channel post in the chat taken from the current route. It then reloads that
 * post's comments, so the caller gets the updated list from a single call.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.model.ChannelCommentsResult
import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.core.navigation.AppRoute

class CreateChannelPostCommentFunction(
    private val groupChatRepository: ChatRepository,
    private val currentRoute: AppRoute
) : suspend (String, String, String?, String?, String?) -> ChannelCommentsResult {
    override suspend fun invoke(
        postId: String,
        text: String,
        imageBase64: String?,
        imageMimeType: String?,
        replyToCommentId: String?
    ): ChannelCommentsResult {
        val chatId = (currentRoute as AppRoute.Chat).chatId
        // The three nullable arguments are passed through unchanged. The reload on the next line
        // runs only after this suspend call completes, and it is skipped if this call throws.
        groupChatRepository.createChannelPostComment(chatId, postId, text, imageBase64, imageMimeType, replyToCommentId)
        return groupChatRepository.getChannelPostComments(chatId, postId)
    }
}
