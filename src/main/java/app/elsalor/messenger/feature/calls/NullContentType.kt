package app.elsalor.messenger.feature.calls

/** Default content type of a list item: none. */
object NullContentType : (Any?) -> Any? {
    /**
     * Every item yields null, so all items share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
