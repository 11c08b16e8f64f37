package app.elsalor.messenger.feature.chatlist

// Default content type for lazy list items: always null.
object ChatListNullFunction : (Any?) -> Nothing? {
    /**
     * Ignores its argument, so every item shares one content type.
     */
    override fun invoke(value: Any?): Nothing? = null
}
