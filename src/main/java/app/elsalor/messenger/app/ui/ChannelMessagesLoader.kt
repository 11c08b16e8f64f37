/*
 * Builds a suspending loader that passes a channel id to the repository and returns its preview
 * messages unchanged.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.model.ChatMessage
import app.elsalor.messenger.core.common.repository.ChatRepository

internal fun ChannelMessagesLoader(
    repository: ChatRepository,
): suspend (String) -> List<ChatMessage> = { channelId ->
    repository.getChannelPreviewMessages(channelId)
}
