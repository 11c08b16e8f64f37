/*
 * Turns a per-attachment key function into a lookup by list position, which the lazy list uses as
 * the item key.
 */
package app.elsalor.messenger.feature.chat

import app.elsalor.messenger.core.common.model.ChatSharedAttachment

class FileItemKey(
    private val key: (ChatSharedAttachment) -> Any,
    private val items: List<ChatSharedAttachment>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
