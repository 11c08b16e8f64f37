/*
 * Maps a list position to the key that the given function derives from that pinned message.
 */
package app.elsalor.messenger.feature.chat

import app.elsalor.messenger.core.common.model.ChatPinnedMessage

class PinnedItemKey(
    private val key: (ChatPinnedMessage) -> Any,
    private val items: List<ChatPinnedMessage>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
