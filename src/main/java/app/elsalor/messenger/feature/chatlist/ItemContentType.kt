/*
 * Turns a per-folder content-type function into an index lookup, resolving each index against the
 * captured folder list.
 */
package app.elsalor.messenger.feature.chatlist

import app.elsalor.messenger.core.common.model.ChatFolder

class ItemContentType(
    private val contentType: (ChatFolder) -> Any?,
    private val items: List<ChatFolder>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType.invoke(items[p1])
}
