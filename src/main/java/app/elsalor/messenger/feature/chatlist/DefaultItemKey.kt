package app.elsalor.messenger.feature.chatlist

/**
 * Function1 that returns null for every item.
 */
object DefaultItemKey : (Any?) -> Nothing? {
    /**
     * Ignores its argument. The Nothing? return type fits anywhere a nullable key is expected.
     */
    override fun invoke(item: Any?): Nothing? = null
}
