/*
 * Turns a list index into the key of the folder at that index.
 */
package app.elsalor.messenger.feature.chatlist

import app.elsalor.messenger.core.common.model.ChatFolder

class ItemKeyWrapperA(
    private val key: (ChatFolder) -> Any,
    private val items: List<ChatFolder>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
