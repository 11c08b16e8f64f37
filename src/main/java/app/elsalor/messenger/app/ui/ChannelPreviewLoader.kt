/*
 * Fetches a channel preview from the chat repository for a string that may be an invite or a
 * username.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.model.ChannelPreview
import app.elsalor.messenger.core.common.repository.ChatRepository

class ChannelPreviewLoader(
    private val chatRepository: ChatRepository
) {
    suspend operator fun invoke(inviteOrUsername: String): ChannelPreview =
        chatRepository.getChannelPreview(inviteOrUsername)
}
