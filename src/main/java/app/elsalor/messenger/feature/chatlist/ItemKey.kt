/*
 * Turns a per-folder key function into an index lookup against the captured folder list.
 */
package app.elsalor.messenger.feature.chatlist

import app.elsalor.messenger.core.common.model.ChatFolder

class ItemKey(
    private val key: (ChatFolder) -> Any,
    private val items: List<ChatFolder>,
) : (Int) -> Any {
    override fun invoke(p1: Int): Any = key.invoke(items[p1])
}
