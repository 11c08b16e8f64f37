package app.elsalor.messenger.core.designsystem.component

/** Default content-type lambda for grid items; every item gets a null content type. */
object NullItemKey : (Any?) -> Any? {
    /**
     * One shared type for all items, so any cell can be reused by any item.
     */
    override fun invoke(item: Any?): Any? = null
}
