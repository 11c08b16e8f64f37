/*
 * Maps an index to the content type the given function assigns to that folder; an index outside
 * the list throws.
 */
package app.elsalor.messenger.feature.chatlist

import app.elsalor.messenger.core.common.model.ChatFolder

@Suppress("KotlinConstantConditions")
class FolderContentTypeProvider(
    private val contentType: (ChatFolder) -> Any?,
    private val items: List<ChatFolder>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
