/*
 * Maps an index to the key of the search result at that index.
 */
package app.elsalor.messenger.feature.chatlist

private class ChatListSearchResultKey<T : Any>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
