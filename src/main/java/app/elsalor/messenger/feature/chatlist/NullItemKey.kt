package app.elsalor.messenger.feature.chatlist

/**
 * Function that returns null for every item.
 */
object NullItemKey : Function1<Any?, Any?> {
    /**
     * The argument is ignored, so every item, including null, yields null.
     */
    override fun invoke(p1: Any?): Any? = null
}
