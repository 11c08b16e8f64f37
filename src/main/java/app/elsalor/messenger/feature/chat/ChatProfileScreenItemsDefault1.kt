package app.elsalor.messenger.feature.chat

// Default content type: every item gets null.
object ChatProfileScreenItemsDefault1 : (Any?) -> Nothing? {
    /**
     * Ignores the item, so the result never depends on list contents.
     */
    override fun invoke(item: Any?): Nothing? = null
}
