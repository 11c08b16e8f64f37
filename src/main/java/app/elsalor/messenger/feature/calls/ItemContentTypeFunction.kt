/*
 * Turns an item's content-type lambda into a lookup by list index.
 */
package app.elsalor.messenger.feature.calls

private class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
