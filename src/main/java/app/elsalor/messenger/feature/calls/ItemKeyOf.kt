package app.elsalor.messenger.feature.calls

/**
 * Maps an index in [items] to the key of the item at that index.
 */
class ItemKeyOf(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Throws for an index outside [items]; the item passed to [key] may be null.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
