package app.elsalor.messenger.feature.chat

// Maps a list index to the key of the item at that index.
class ChatProfileScreenItemsKey6(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside 0 until items.size throws IndexOutOfBoundsException here.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
