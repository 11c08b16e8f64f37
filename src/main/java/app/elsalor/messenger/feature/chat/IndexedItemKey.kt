/*
 * Builds an item key for an index by passing that index and its list element to the key function.
 */
package app.elsalor.messenger.feature.chat

private class IndexedItemKey<T>(
    private val items: List<T>,
    private val key: (Int, T) -> Any
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
