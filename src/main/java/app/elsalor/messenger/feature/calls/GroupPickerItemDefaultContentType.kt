package app.elsalor.messenger.feature.calls

/**
 * Default content type: no content type for any item.
 */
internal object GroupPickerItemDefaultContentType : (Any?) -> Any? {
    /**
     * Returning null for every item puts all rows under one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
