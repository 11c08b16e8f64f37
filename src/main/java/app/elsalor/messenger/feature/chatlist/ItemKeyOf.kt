package app.elsalor.messenger.feature.chatlist

/**
 * Maps a list index to the key computed for the item at that index.
 */
class ItemKeyOf(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : Function1<Int, Any> {
    /**
     * Throws IndexOutOfBoundsException when index is outside items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
