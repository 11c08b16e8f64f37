/*
 * Builds a suspending callback that subscribes to a channel by id and returns the repository's
 * string result.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.repository.ChatRepository

internal fun ChannelSubscriber(repository: ChatRepository): suspend (String) -> String = { channelId ->
    repository.subscribeToChannel(channelId)
}
