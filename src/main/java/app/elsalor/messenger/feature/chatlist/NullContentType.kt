package app.elsalor.messenger.feature.chatlist

/**
 * Content-type function that ignores its argument and returns null for every item.
 */
object NullContentType : (Any) -> Any? {
    override fun invoke(p1: Any): Nothing? = null
}
