package app.elsalor.messenger.feature.chat

/**
 * Maps an item index to the content type of the item at that index.
 */
class ItemContentTypeLookup(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    /**
     * Same index rule as ItemKeyLookup, but a null content type is allowed.
     */
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
