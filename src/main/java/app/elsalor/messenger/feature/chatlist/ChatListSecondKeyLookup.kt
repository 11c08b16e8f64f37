/*
 * Maps a lazy-list index to its item's key through key.
 */
package app.elsalor.messenger.feature.chatlist

class ChatListSecondKeyLookup<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
