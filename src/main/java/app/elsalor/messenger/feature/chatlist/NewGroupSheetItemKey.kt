package app.elsalor.messenger.feature.chatlist

/** Maps a list index to the key of the item at that index. */
private class NewGroupSheetItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must be within the bounds of items, or the lookup throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
