package app.elsalor.messenger.core.designsystem.component

/** Maps an item index to the key of the item at that index. */
class IndexedItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * An index outside items throws; lazy grids require keys to be unique.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
