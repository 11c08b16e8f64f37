package app.elsalor.messenger.feature.chat

/**
 * Maps an item index to the key of the item at that index.
 */
class ItemKeyLookup(
    private val key: (item: Any?) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException for an index outside items; keys are never null.
     */
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
