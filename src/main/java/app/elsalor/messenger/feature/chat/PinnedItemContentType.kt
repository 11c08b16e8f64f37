/*
 * Maps a list position to the content type that the given function computes for that pinned
 * message.
 */
package app.elsalor.messenger.feature.chat

import app.elsalor.messenger.core.common.model.ChatPinnedMessage

class PinnedItemContentType(
    private val contentType: (ChatPinnedMessage) -> Any?,
    private val items: List<ChatPinnedMessage>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
