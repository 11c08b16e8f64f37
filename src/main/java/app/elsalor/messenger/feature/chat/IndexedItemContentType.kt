package app.elsalor.messenger.feature.chat

// Every item shares the same (null) content type.
private class IndexedItemContentType<T>(private val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Read only so out-of-range indexes throw, matching the key lookup.
        items[index]
        return null
    }
}
