/*
 * Returns a null content type for every item it is given.
 */
package app.elsalor.messenger.feature.calls

private object ItemsNullContentType : (Any) -> Any? {
    override fun invoke(it: Any): Any? = null
}
