/*
 * Maps an index to the non-null key the given function computes for that folder in the list.
 */
package app.elsalor.messenger.feature.chatlist

import app.elsalor.messenger.core.common.model.ChatFolder

@Suppress("KotlinConstantConditions")
class FolderKeyProvider(
    private val key: (ChatFolder) -> Any,
    private val items: List<ChatFolder>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
