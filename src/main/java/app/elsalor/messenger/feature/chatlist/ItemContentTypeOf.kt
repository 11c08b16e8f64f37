package app.elsalor.messenger.feature.chatlist

/**
 * Maps a list index to the content type computed for the item at that index.
 */
class ItemContentTypeOf(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    /**
     * Throws IndexOutOfBoundsException when index is outside items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
