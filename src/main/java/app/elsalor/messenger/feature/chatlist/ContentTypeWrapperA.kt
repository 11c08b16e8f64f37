/*
 * Maps a list index to the content type computed for the folder at that index.
 */
package app.elsalor.messenger.feature.chatlist

import app.elsalor.messenger.core.common.model.ChatFolder

class ContentTypeWrapperA(
    private val contentType: (ChatFolder) -> Any?,
    private val items: List<ChatFolder>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
